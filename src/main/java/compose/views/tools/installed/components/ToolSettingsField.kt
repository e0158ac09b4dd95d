/*
 * Renders a tool's update-quality levels as a radio group, one item per level with its translated
 * name and description. The first level flagged selected is preselected, and handling of a choice
 * goes to ToolQualityLevelHandler with the same manager and tool.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolUpdateQualityLevel
import jewel.RadioButtonGroup
import jewel.RadioItem
import name.kropp.kotlinx.gettext.I18n
import unnamed.WARNING_TEXT_COLOR

class ToolSettingsField(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager
) :
    (@Composable (RowScope) -> Unit) {

    @Composable
    override fun invoke(scope: RowScope) {
        // The last quality level is highlighted with the warning color
        val last = tool.filter.quality.levels.last()
        val levels: List<RadioItem<ToolUpdateQualityLevel>> =
            tool.filter.quality.levels.map { level ->
                RadioItem(
                    i18n.tr(level.item.name),
                    level,
                    i18n.tr(level.item.description),
                    if (level.item.order == last.item.order) WARNING_TEXT_COLOR.current else null
                )
            }
        // This is null when no level is flagged selected.
        val selectedItem = tool.filter.quality.levels.firstOrNull { level -> level.selected }

        RadioButtonGroup(
            levels,
            selectedItem,
            Modifier.padding(start = 20.dp),
            ToolQualityLevelHandler(applicationManager, tool)
        )
    }
}
