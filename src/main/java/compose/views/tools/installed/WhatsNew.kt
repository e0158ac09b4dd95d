/*
 * Shows the release notes of one tool version on a screen and, when an update is pending, a footer
 * with skip and update buttons. The installed entry comes from the application manager state: one
 * of three lists, chosen by how the tool was found, filtered by application type and channel. Both
 * buttons log a usage event that names this version.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import compose.views.tools.installed.components.ToolUpdateFooter
import navigation.LocalNavigator

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    idAndChannel: ApplicationIdAndChannel,
    isDetected: Boolean = false,
    installedViaLink: Boolean = false,
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val applicationManager = LocalApplicationManager.current
    // collectAsState makes the screen recompose when the manager state changes. If both flags are
    // true, isDetected wins and the manual list is used.
    val localEntries = applicationManager.state.collectAsState().value.let { state ->
        when {
            isDetected -> state.manual
            installedViaLink -> state.auto
            else -> state.local
        }
    }
    // first throws NoSuchElementException when no entry in the chosen list matches both the
    // application type and the channel id.
    val tool: ApplicationManagerModelLocalEntryModel = localEntries.first {
        it.feedItem.applicationType == idAndChannel.applicationId && it.channelId == idAndChannel.channelId
    }

    // The notes always show; the update footer only while an update is pending, its button disabled
    // when this version already matches the default update build.
    View(
        footer = {
            ToolUpdateFooter(
                model = tool,
                isEnabled = toolVersion.build != tool.defaultUpdate?.build,
                onLeftClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        // Skip logs the event, then pops this screen through the navigator.
                        action = FusEnums.UIAction.SKIP
                        generator = FusEnums.UIGenerator.MOUSE
                        withTool(toolVersion)
                    }
                    navigator.back()
                },
                onRightClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        // This handler only logs the update event; it neither navigates nor calls
                        // the application manager.
                        action = FusEnums.UIAction.UPDATE
                        generator = FusEnums.UIGenerator.MOUSE
                        withTool(toolVersion)
                    }
                })
        },
        hasFooter = tool.defaultUpdate != null
    ) {
        // The !! throws if the feed item carries no release notes.
        compose.components.WhatsNew(whatsNew = toolVersion.whatsNew!!)
    }
}
