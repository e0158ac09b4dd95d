/*
 * One wizard step: composable content rendered in the wizard scope, plus back, skip and continue
 * button actions.
 */
package compose.components

import androidx.compose.runtime.Composable

data class WizardStepItem(
    val backButton: WizardAction? = WizardAction.Default,
    val skipButton: WizardAction? = WizardAction.Default,
    val continueButton: WizardAction = WizardAction.Default,
    val content: @Composable WizardScope.() -> Unit,
)
