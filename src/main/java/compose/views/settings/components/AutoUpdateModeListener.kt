package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

class AutoUpdateModeListener(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        settingsManager.settings.update {
            // True maps to update mode 2 and false to mode 1; no other value is written here.
            it.copy(updateMode = if (value) 2 else 1)
        }
    }
}
