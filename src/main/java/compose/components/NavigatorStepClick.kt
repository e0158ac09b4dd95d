/*
 * Binds a step action to one fixed wizard scope, producing a no-argument click callback.
 */
package compose.components

// from: WizardNavigator
internal class NavigatorStepClick(private val handleClick: WizardScope.() -> Unit, private val scope: WizardScope) : () -> Unit {
    override fun invoke() {
        scope.handleClick()
    }
}
