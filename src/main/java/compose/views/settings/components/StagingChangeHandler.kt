/*
 * Builds the staging toggle callback: it writes useStaging into the internal settings, then
 * launches a coroutine on the application manager to schedule an application list refresh.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun stagingChangeHandler(
    settingsManager: SettingsManager,
    applicationManager: ApplicationManager,
): (Boolean) -> Unit = { staging: Boolean ->
    settingsManager.settings.update { i: SelfSettings ->
        i.copy(internal = i.internal.copy(useStaging = staging))
    }

    // The application list depends on this setting, so reload it
    applicationManager.launch {
        // Scheduled only after the new value is stored, and tagged as a config change.
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }
}
