/*
 * Callable that logs an install from the available tools list: at call time it reads the feed item
 * of the held remote entry and records it under the availableTools counter through
 * InstallFeedItemAction.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

internal class LogAvailableToolInstall(
    private val tool: ApplicationManagerModelRemoteEntryModel,
    private val statisticsManager: StatisticsManager
) : () -> Unit {
    override fun invoke() {
        val feedItem = tool.feedItem
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, InstallFeedItemAction(feedItem))
    }
}
