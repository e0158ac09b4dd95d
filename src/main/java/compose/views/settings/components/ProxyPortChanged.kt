/*
 * Parses the edited port text and writes it into the proxy settings.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class ProxyPortChanged(
    private val settingsManager: SettingsManager,
) : (String) -> Unit {
    override operator fun invoke(newPort: String) {
        settingsManager.settings.update {
            // Input that is not a number stores port 0
            it.copy(proxy = it.proxy.copy(port = newPort.toIntOrNull() ?: 0))
        }
    }
}
