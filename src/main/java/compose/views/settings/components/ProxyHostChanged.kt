/*
 * Stores edited proxy host text in the shared settings, leaving every other proxy and settings
 * field as it was.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class ProxyHostChanged(
    private val settingsManager: SettingsManager,
) : (String) -> Unit {
    override operator fun invoke(newHost: String) {
        // update retries the lambda if another writer changed the settings first, so the copy must
        // stay free of side effects.
        settingsManager.settings.update {
            it.copy(proxy = it.proxy.copy(host = newHost))
        }
    }
}
