/*
 * Counterpart of LogToolVersionInstall for RemoteFeedItem versions, used by ToolVersionsSection:
 * each call logs an availableTools install event that InstallVersionAction builds from the version
 * and the caller's generator.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class LogVersionInstall(private val statisticsManager: StatisticsManager) :
    (RemoteFeedItem, FusEnums.UIGenerator) -> Unit {
    override fun invoke(availableVersion: RemoteFeedItem, generator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(
            Fus.Counters.UI.availableTools,
            InstallVersionAction(generator, availableVersion)
        )
    }
}
