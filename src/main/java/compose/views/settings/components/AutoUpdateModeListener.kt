/*
 * Turns a Boolean toggle into an atomic settings-flow update that changes only the update
 * section's installAutomatically flag.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

class AutoUpdateModeListener(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        settingsManager.settings.update {
            it.copy(update = it.update.copy(installAutomatically = value))
        }
    }
}
