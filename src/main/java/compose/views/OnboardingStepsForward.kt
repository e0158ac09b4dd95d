/*
 * Stateless callback that tells the given wizard scope to go forward.
 */
package compose.views

import compose.components.WizardScope

private object OnboardingStepsForward : Function1<WizardScope, Unit> {
    override fun invoke(scope: WizardScope) {
        scope.goForward()
    }
}
