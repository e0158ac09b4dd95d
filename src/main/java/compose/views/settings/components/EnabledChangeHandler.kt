package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

/**
 * Builds a toggle callback for the internal mode (enabled). Unlike the staging toggle, it schedules no
 * application list refresh.
 */
internal fun enabledChangeHandler(settingsManager: SettingsManager): (Boolean) -> Unit = { enabled: Boolean ->
    settingsManager.settings.update { i: SelfSettings ->
        i.copy(
            internal = i.internal.copy(
                enabled = enabled
            )
        )
    }
}
