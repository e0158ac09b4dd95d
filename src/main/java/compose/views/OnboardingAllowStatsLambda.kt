/*
 * Turns a Boolean callback into a write that overwrites the shared Compose state's value.
 */
package compose.views

import androidx.compose.runtime.MutableState

private class OnboardingAllowStatsLambda(private val allowStatsState: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(allowStats: Boolean) {
        allowStatsState.value = allowStats
    }
}
