/*
 * A factory that returns a new HighlightedFormField of FormFields.None and true on each call.
 */
package compose.components.form

internal val LocalHighlightedFormFieldDefault = { HighlightedFormField(FormFields.None, true) }
