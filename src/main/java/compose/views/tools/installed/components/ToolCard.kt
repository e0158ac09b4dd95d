/*
 * Renders an installed tool as a card whose header is the tool name, whose description is "version
 * (build)" and whose icon is decoded from a data URL. One overload reads these from a local entry
 * model and the other from an about view state. Each reads the snackbar manager, OS integration
 * and i18n from composition locals and keeps a coroutine scope for button clicks.
 * performToolAction resolves the tool's logs directory and asks the OS integration to locate a log
 * file there, showing a snackbar when that fails.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.getLogsDirectory
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.InstalledToolAboutViewState
import compose.components.WhatsNewInToolLink
import compose.components.layout.Card
import compose.components.layout.defaultCardContentPadding
import jewel.Button
import jewel.ImageFromDataUrl
import kotlinx.coroutines.launch

@Composable
fun ToolCard(
    tool: ApplicationManagerModelLocalEntryModel,
    contentPadding: PaddingValues? = defaultCardContentPadding,
) {
    // Composition locals can only be read during composition, so these are captured here for the
    // click handler to use later.
    val snackbarManager = LocalSnackbarManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    val feedItem = tool.feedItem
    // The scope is bound to this card's composition, so coroutines launched from its button are
    // cancelled once the card leaves the screen.
    val scope = rememberCoroutineScope()

    // For example, version "1.2" with build "345" gives the description "1.2 (345)".
    Card(
        header = feedItem.name,
        description = "${feedItem.version} (${feedItem.build})",
        contentPadding = contentPadding,
        icon = {
            ImageFromDataUrl(
                feedItem.icon,
                feedItem.name + " icon",
            )
        },
        buttons = if (tool.settingsModel.intellij == null) null else {
            {
                // The buttons slot is null unless settingsModel.intellij is set, so tools without
                // it get no log button.
                Button(
                    text = i18n.tr("Show log files"),
                    onClick = ToolCardStartAction(scope, tool, osIntegration, snackbarManager, feedItem),
                )
            }
        },
        details = if (feedItem.whatsNew == null) null else {
            {
                // Only composed when feedItem.whatsNew is non-null; otherwise the card gets no
                // details slot.
                WhatsNewInToolLink(tool, FusEnums.UISource.TOOL_SETTINGS, true)
            }
        },
    )
}

@Composable
fun ToolCard(
    about: InstalledToolAboutViewState,
    contentPadding: PaddingValues? = defaultCardContentPadding,
) {
    val snackbarManager = LocalSnackbarManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    val scope = rememberCoroutineScope()
    // A null view state passes null to Card, so no details slot is composed for it.
    val details: (@Composable () -> Unit)? = if (about.whatsNewInToolViewState == null) null else {
        {

        }
    }

    Card(
        header = about.toolName,
        description = "${about.versionName} (${about.buildNumber})",
        contentPadding = contentPadding,
        icon = {
            ImageFromDataUrl(
                about.icon,
                about.toolName + " icon",
            )
        },
        buttons = {
            Button(
                text = i18n.tr("Show log files"),
                onClick = {
                    scope.launch {
                    }
                },
            )

        },
        details = details,
    )
}

/**
 * Opens the tool's log file, or tells the user in a snackbar when none could be located.
 */
internal suspend fun performToolAction(
    tool: ApplicationManagerModelLocalEntryModel,
    osIntegration: OSIntegrationManager,
    snackbarManager: SnackbarManager,
    feedItem: ApplicationManagerModelRemoteFeedItem,
) {
    val logsDir = tool.getLogsDirectory()

    // Tell the user when no log file could be located
    if (logsDir == null || osIntegration.locateToolLogFile(logsDir).not()) {
        // This runs when logsDir is null, where the || short-circuits and locateToolLogFile is
        // never called, or when locating the file returns false.
        val info = snackbarManager.toolLogsNotFound(toolName = feedItem.name)
        snackbarManager.showSnackbar(info)
    }
}
