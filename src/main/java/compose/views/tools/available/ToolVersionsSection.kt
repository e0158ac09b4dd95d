/*
 * Renders the versions grid for a fixed remote entry model and logs each install through a
 * LogVersionInstall created on every composition of Content.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolVersionsGrid

internal class ToolVersionsSection(
    private val tool: ApplicationManagerModelRemoteEntryModel,
    private val statisticsManager: StatisticsManager
) {
    @Composable
    fun Content() {
        ToolVersionsGrid(tool, LogVersionInstall(statisticsManager))
    }
}
