/*
 * Back-click handler that calls goBack on whichever wizard scope it receives.
 */
package compose.components

// from: WizardNavigator
internal object NavigatorBackClick : (WizardScope) -> Unit {
    override fun invoke(scope: WizardScope) {
        scope.goBack()
    }
}
