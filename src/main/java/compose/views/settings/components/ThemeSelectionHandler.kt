/*
 * Writes a chosen theme into the UI section of the settings state.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.Theme
import kotlinx.coroutines.flow.update

internal class ThemeSelectionHandler(private val settingsManager: SettingsManager): (Theme) -> Unit {
    override fun invoke(selectedTheme: Theme) {
        // Atomic update through copy leaves every other settings field unchanged.
        settingsManager.settings.update { settings -> settings.copy(ui = settings.ui.copy(theme = selectedTheme)) }
    }
}
