/*
 * Renders one AvailableTool entry per remote tool, passing each the current value of togglingState
 * and the shared onToolInstalling callback.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import compose.components.layout.CollapsibleColumnScope

internal class ToolsListAvailableToolsContent(
    val availableTools: List<ApplicationManagerModelRemoteEntryModel>,
    val onToolInstalling: () -> Unit,
    val dirty: Int,
    val togglingState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: CollapsibleColumnScope) {
        // idx > 0 is false only for the first tool, so every entry except the first gets true as
        // its third argument.
        availableTools.forEachIndexed { idx, tool ->
            AvailableTool(tool, togglingState.value, idx > 0, onToolInstalling)
        }
    }
}
