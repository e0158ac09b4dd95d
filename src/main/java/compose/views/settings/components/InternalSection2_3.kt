package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

class InternalSection2_3(val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(windowMode: Boolean): Unit {
        // update applies the copy against the current value, so concurrent changes to other fields
        // are not lost.
        settingsManager.settings.update {
            it.copy(ui = it.ui.copy(windowMode = windowMode))
        }
    }
}
