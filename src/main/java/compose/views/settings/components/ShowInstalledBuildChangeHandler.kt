package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

/**
 * Builds a toggle callback that maps its argument to showInstalledBuild. update retries the copy if
 * settings change concurrently.
 */
internal fun showInstalledBuildChangeHandler(settingsManager: SettingsManager): (Boolean) -> Unit = { showInstalledBuild: Boolean ->
    settingsManager.settings.update { i: SelfSettings ->
        i.copy(
            internal = i.internal.copy(
                showInstalledBuild = showInstalledBuild
            )
        )
    }
}
