/*
 * Wraps a local tool entry as a composable lambda that renders ToolSettings for it.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.views.tools.installed.components.ToolSettings

internal class SettingsToolSettings(
    private val tool: ApplicationManagerModelLocalEntryModel
) : @Composable () -> Unit {
    /**
     * Each composition calls ToolSettings with the tool held since construction.
     */
    @Composable
    override fun invoke() = ToolSettings(tool)
}
