/*
 * Writes a Boolean toggle into the settings flow, replacing only tools.updateAllAutomatically and
 * copying every other field unchanged.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

class UpdateAllAutomaticallyListener(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        // update may rerun this lambda when a concurrent write races it, so the copy must stay
        // free of side effects.
        settingsManager.settings.update {
            it.copy(tools = it.tools.copy(updateAllAutomatically = value))
        }
    }
}
