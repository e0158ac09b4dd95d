/*
 * Acts as the accept callback for the end-user agreement. It marks the agreement accepted, saves
 * the statistics choice from the shared state, and moves to the main screen.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.SettingsManager
import compose.navigation.Navigator
import kotlinx.coroutines.flow.update
import navigation.Screen

internal class AcceptAndNavigate(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val settingsManager: SettingsManager,
    private val navigator: Navigator,
    private val statsAllowed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        endUserAgreementManager.accepted = true
        // update applies the copy atomically to the current settings value, so concurrent changes
        // to other fields are not overwritten.
        settingsManager.settings.update {
            it.copy(
                statistics = it.statistics.copy(statsAllowed.value)
            )
        }
        navigator.navigate(Screen.Main, true)
    }
}
