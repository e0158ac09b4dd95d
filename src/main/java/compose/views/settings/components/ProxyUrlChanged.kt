/*
 * Writes the edited configuration URL into the proxy part of the settings state, leaving other
 * fields untouched.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class ProxyUrlChanged(
    private val settingsManager: SettingsManager,
) : (String) -> Unit {
    override operator fun invoke(newUrl: String) {
        settingsManager.settings.update {
            it.copy(proxy = it.proxy.copy(configurationUrl = newUrl))
        }
    }
}
