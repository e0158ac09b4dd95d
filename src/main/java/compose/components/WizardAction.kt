/*
 * Pairs an optional button label with an optional click handler run in the wizard scope; Default
 * has neither.
 */
package compose.components

data class WizardAction(
    val buttonText: String? = null,
    val onClick: (WizardScope.() -> Unit)? = null,
) {
    companion object {
        val Default = WizardAction()
    }
}
