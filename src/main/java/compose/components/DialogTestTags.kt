/*
 * Holds fixed tag strings; renaming a value breaks any test that still searches for the old one.
 */
package compose.components

/** Test tags of the dialog buttons, so UI tests can find them. */
object DialogTestTags {
    const val primaryButton = "dialogPrimaryButton"
    const val secondaryButton = "dialogSecondaryButton"
}
