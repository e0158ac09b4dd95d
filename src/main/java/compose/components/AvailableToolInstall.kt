/*
 * Install buttons for tools that are not installed yet. Each click first logs an install event for
 * usage statistics, then notifies the caller through onToolInstalling, then starts the install in
 * a coroutine launched on the manager itself rather than one tied to the button's composition. The
 * second button reads the settings flow and, depending on the internal switch, sends the install
 * either to the tool manager by id, version name and build, or to the application manager by id
 * and build.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import jewel.Button
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

/** Install button of an available tool in the tools list: installs its latest stable build. */
@Composable
fun AvailableToolInstallContent(
    i18n: I18n,
    entry: ApplicationManagerModelRemoteEntryModel,
    statisticsManager: StatisticsManager,
    appManager: ApplicationManager,
    onToolInstalling: () -> Unit,
) {
    Button(i18n.tr("Install"), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
            // The logged event records an install made with the mouse from the tools tab, for this
            // feed item.
            action = FusEnums.UIAction.INSTALL
            generator = FusEnums.UIGenerator.MOUSE
            source = FusEnums.UISource.TOOL_TAB
            withTool(entry.feedItem)
        }
        onToolInstalling()
        appManager.launch { appManager.installApplication(entry.feedItem.applicationType, entry.feedItem.build) }
    })
}

/**
 * Install button of an available tool in the list over the tool manager; with the internal "new
 * install location" switch off the install goes through the application manager as before.
 */
@Composable
fun AvailableToolInstallButton(
    i18n: I18n,
    statsManager: StatisticsManager,
    settingsManager: SettingsManager,
    toolManager: ToolManager,
    appManager: ApplicationManager,
    availableTool: AvailableToolViewState,
    onToolInstalling: () -> Unit,
) {
    // Collected as state, so the click lambda sees the switch value from the latest composition.
    val settings by settingsManager.settings.collectAsState()
    // Read on each composition; a click installs whatever distribution was best at that point.
    val distribution = availableTool.bestDistribution
    Button(i18n.tr("Install"), onClick = {
        statsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
            action = FusEnums.UIAction.INSTALL
            generator = FusEnums.UIGenerator.MOUSE
            source = FusEnums.UISource.TOOL_TAB
            // Logs the distribution's id and build, since this list has no feed item.
            withTool(distribution.toolId, distribution.buildNumber)
        }
        onToolInstalling()
        if (settings.internal.useNewInstallLocation) {
            // The tool manager takes raw values, so the id and build wrappers are unwrapped with
            // value.
            toolManager.launch { toolManager.install(distribution.toolId.value, distribution.versionName, distribution.buildNumber.value) }
        } else {
            // The application manager takes the wrapped id and build directly.
            appManager.launch { appManager.installApplication(distribution.toolId, distribution.buildNumber) }
        }
    })
}
