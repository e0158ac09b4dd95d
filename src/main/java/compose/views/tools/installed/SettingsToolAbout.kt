/*
 * Wraps a local tool entry as a composable lambda that renders ToolAbout for it.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.views.tools.installed.components.ToolAbout

/**
 * The instance holds only the tool reference, so it can be passed as tab content.
 */
internal class SettingsToolAbout(
    private val tool: ApplicationManagerModelLocalEntryModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = ToolAbout(tool)
}
