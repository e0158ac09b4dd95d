/*
 * Suspend callback that installs a grid item's tool version through the tool manager.
 */
package compose.components

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import kotlinx.coroutines.CoroutineScope

internal class GridItemInstallTool(
    private val toolManager: ToolManager,
    private val toolVersion: ToolVersionViewState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Tool id and build number are unwrapped to their raw values, while the version name is
        // passed as is.
        toolManager.install(toolVersion.distributionId.toolId.value, toolVersion.distributionId.versionName, toolVersion.distributionId.buildNumber.value)
    }
}
