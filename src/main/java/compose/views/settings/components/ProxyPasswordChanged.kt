/*
 * Handles a password edit by storing it in the settings manager first, then copying it into the
 * state the password input displays.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.SettingsManager

internal class ProxyPasswordChanged(
    private val settingsManager: SettingsManager,
    private val proxyPasswordState: MutableState<String>
) : (String) -> Unit {

    override operator fun invoke(password: String) {
        settingsManager.proxyPassword = password
        proxyPasswordState.value = password
    }
}
