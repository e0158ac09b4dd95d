/*
 * Renders a link that logs a usage counter event when clicked and then asks the application
 * manager to open the user's JVM options file for this tool. The logging runs right away in the
 * click handler. The file opening runs in a coroutine launched on the application manager, so the
 * click handler returns before the file is opened.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

/**
 * Each instance is bound to one tool entry, whose application type and channel select which
 * options file is opened.
 */
class EditJvmOptionsLink(
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val osIntegration: OSIntegrationManager,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The event is recorded as an open action made with the mouse, before the file request
        // starts.
        LinkButton(i18n.tr("Edit JVM options…"), onClick = {
            statisticsManager.logger.log(
                Fus.Counters.UI.VMOptions,
                FusEnums.UIAction.OPEN,
                FusEnums.UIGenerator.MOUSE
            )
            applicationManager.launch {
                // The OS integration manager is passed through to the call that opens the file.
                applicationManager.openUserVmOptionsFile(
                    tool.feedItem.applicationType,
                    tool.channelId,
                    osIntegration
                )
            }
        },
            modifier = Modifier.testTag("editJvmOptionsButton")
        )
    }
}
