package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

/**
 * Builds a toggle callback that writes only useNewInstallLocation, leaving every other internal
 * setting unchanged.
 */
internal fun newImplChangeHandler(settingsManager: SettingsManager): (Boolean) -> Unit = { newImpl: Boolean ->
    settingsManager.settings.update { i: SelfSettings ->
        i.copy(
            internal = i.internal.copy(
                useNewInstallLocation = newImpl
            )
        )
    }
}
