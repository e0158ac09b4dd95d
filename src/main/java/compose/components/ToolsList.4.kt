/*
 * Composables that draw a tool row. ToolIcon renders an icon with translated alt text. The DataUrl
 * overload of Tool wraps that icon in a lambda for the other Tool overload. InstalledTool maps a
 * locally installed entry onto Tool and adds an update control and a menu. Translations and the
 * application manager come from composition locals.
 */
package compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.feed.DataUrl
import compose.jewel.HotkeyEffect
import compose.navigation.UpdateSelectedTool
import jewel.ImageFromDataUrl
import jewel.unit
import kotlinx.coroutines.launch

@Composable
fun ToolIcon(icon: DataUrl?, size: Dp, toolName: String) {
    // The tr call fills the toolName placeholder, so each icon's accessibility text names its own
    // tool.
    val i18n = LocalI18n.current
    ImageFromDataUrl(
        icon,
        i18n.tr("{{toolName}} logo", "toolName" to toolName),
        Modifier.size(size),
    )
}

/**
 * The icon lambda receives its size from the other Tool overload, so that overload decides how
 * large the icon is drawn.
 */
@Composable
fun Tool(
    title: String,
    icon: DataUrl?,
    modifier: Modifier = Modifier,
    titleDescription: String? = null,
    isNew: Boolean = false,
    isSelected: Boolean = false,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) = Tool(title, modifier, { size -> ToolIcon(icon, size, title) }, titleDescription, isNew, isSelected, isDraggable, onClick, description, action)

@Composable
fun InstalledTool(
    entry: ApplicationManagerModelLocalEntryModel,
    draggable: Boolean,
    selected: Boolean,
    available: Boolean,
    opening: Boolean,
    suppressOnboarding: Boolean,
    onClick: (() -> Unit)?,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val applicationManager = LocalApplicationManager.current
    val progress = entry.progress
    val updateInfo = entry.defaultUpdate
    val settings = entry.settings
    // The title is the custom name from settings, with the feed item name given to ifNullOrEmpty
    // as the fallback.
    Tool(
        title = settings?.customName.ifNullOrEmpty(entry.feedItem.name),
        icon = entry.feedItem.icon,
        titleDescription = translateVendor(entry.feedItem.vendor),
        isSelected = selected,
        isDraggable = draggable,
        onClick = onClick,
        description = { ToolDescription(entry, opening) },
    ) {
        // An update button is offered only while no other action is running for this tool
        if (updateInfo != null && progress == null) {
            // The update starts in applicationManager's coroutine scope. The trailing Unit makes
            // the lambda return Unit rather than the launched Job, so it fits both the hotkey and
            // the button.
            val updateApplicationAction = {
                applicationManager.launch { UpdateApplicationAction(applicationManager, entry)(this) }
                Unit
            }
            if (selected) {
                // Only the selected row registers the hotkey, so the shortcut updates just that
                // tool.
                HotkeyEffect(UpdateSelectedTool, updateApplicationAction)
            }
            UpdateButton(updateInfo, updateApplicationAction, Modifier.padding(end = 0.5.unit)) {
                UpdateButtonContent(selected, updateInfo)
            }
        }

        // The menu appears whether or not an update is offered.
        InstalledToolMenu(entry, available, suppressOnboarding, onUninstalling)
    }
}
