/*
 * Pairs a FormFields identifier with a mutable enabled flag that defaults to true.
 */
package compose.components.form

class HighlightedFormField(
    val id: FormFields,
    var enabled: Boolean = true,
)
