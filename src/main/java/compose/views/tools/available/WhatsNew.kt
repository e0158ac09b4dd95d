/*
 * Renders a tool version's release notes with an install footer, in two forms. The first looks up
 * the tool in the application manager's collected state and logs an install event to statistics.
 * The second takes a prepared view state and an install callback. Both hide the footer once the
 * version is installed and no operation is in progress.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import components.layout.View
import compose.components.WhatsNew
import compose.views.tools.available.components.ToolInstallFooter

@Composable
fun WhatsNew(toolVersion: ApplicationManagerModelRemoteFeedItem, applicationId: ApplicationType) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current

    val state by applicationManager.state.collectAsState()
    // first throws if no remote entry has this application type, so the id must be present in the
    // current state.
    val tool = state.remote.first { it.feedItem.applicationType == applicationId }
    val installingTool = state.matchLocalEntry(tool, toolVersion.build)

    val progress = installingTool?.progress
    // Keyed on progress and build count, so it recomputes when an install starts, ends or adds a
    // build; for example, null progress with the build installed hides the footer.
    val alreadyInstalled by remember(progress, tool.installedBuilds.size) {
        mutableStateOf(progress == null && tool.installedBuilds.contains(toolVersion.build))
    }

    View(
        content = {
            toolVersion.whatsNew?.let { WhatsNew(it) }
        },
        footer = {
            ToolInstallFooter(
                tool = tool,
                version = toolVersion,
                displayVersion = true,
                onInstallEvent = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.INSTALL
                        // The event is always tagged as a mouse-driven install of this version.
                        generator = FusEnums.UIGenerator.MOUSE
                        withTool(toolVersion)
                    }
                })
        },
        hasFooter = !alreadyInstalled,
    )
}

/**
 * Shows the new features for the given [toolVersion].
 */
@Composable
fun WhatsNew(toolVersion: ToolVersionViewState, install: (DistributionId) -> Unit) {
    val statisticsManager = LocalStatisticsManager.current
    val progress = toolVersion.progress
    // Same rule from the view state: a version still in progress keeps its footer even when marked
    // installed.
    val alreadyInstalled by remember(progress, toolVersion.isInstalled) {
        mutableStateOf(progress == null && toolVersion.isInstalled)
    }

    View(
        content = {
            toolVersion.whatsNew?.let { WhatsNew(it) }
        },
        footer = { ToolInstallFooter(toolVersion.installFooter, install) },
        hasFooter = !alreadyInstalled,
    )
}
