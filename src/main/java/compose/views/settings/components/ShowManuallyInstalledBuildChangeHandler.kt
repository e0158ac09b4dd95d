package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

/**
 * Builds a toggle callback that maps its argument to showManuallyInstalledBuild, leaving all other
 * settings as they were.
 */
internal fun showManuallyInstalledBuildChangeHandler(settingsManager: SettingsManager): (Boolean) -> Unit = { showManuallyInstalledBuild: Boolean ->
    settingsManager.settings.update { i: SelfSettings ->
        i.copy(
            internal = i.internal.copy(
                showManuallyInstalledBuild = showManuallyInstalledBuild
            )
        )
    }
}
