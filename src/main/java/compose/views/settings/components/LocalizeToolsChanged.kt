/*
 * Stores the "same language for all tools" toggle by copying the settings with only
 * tools.localizeTools replaced, leaving other fields untouched.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

import kotlinx.coroutines.flow.update

class LocalizeToolsChanged(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(localize: Boolean) {
        settingsManager.settings.update { s -> s.copy(tools = s.tools.copy(localizeTools = localize)) }
    }
}
