/*
 * Renders installed tools as rows of the tools list, plus a fixed spacer between groups.
 * InstalledTool maps an InstalledToolViewState onto the generic Tool row, passing its name, icon,
 * vendor, selection and drag state. The action slot shows an update button, then always the tool's
 * menu, which gets the availability, onboarding flag and uninstall callback.
 */
package compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalToolManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import compose.jewel.HotkeyEffect
import compose.navigation.UpdateSelectedTool
import jewel.unit

/**
 * Fixed vertical gap placed between groups of tool rows.
 */
@Composable
fun ToolsGroupSpacer() {
    Spacer(Modifier.height(4.5.unit))
}

@Composable
fun InstalledTool(
    entry: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    draggable: Boolean,
    selected: Boolean,
    available: Boolean,
    opening: Boolean,
    suppressOnboarding: Boolean,
    onClick: (() -> Unit)?,
    onUninstalling: (NewToolUninstallInfo) -> Unit,
) {
    val progress = entry.progress
    LocalToolManager.current
    Tool(
        title = entry.name,
        icon = entry.icon,
        titleDescription = entry.vendor,
        isSelected = selected,
        isDraggable = draggable,
        onClick = onClick,
        description = { ToolDescription(entry, opening) },
        action = {
            val updateItem = entry.updateItem
            // An update is offered only while no other action runs on the tool
            if (updateItem != null && progress == null) {
                // One lambda serves both the hotkey and the button, so either path sends the same
                // channel id and update item to the view model.
                val updateApplication: () -> Unit = {
                    toolsListViewModel.updateApplication(entry.channelId, updateItem)
                }
                // The hotkey is registered only for the selected row, so pressing it updates that
                // single tool rather than every row with an update.
                if (selected) {
                    HotkeyEffect(
                        hotkey = UpdateSelectedTool,
                        action = updateApplication
                    )
                }
                // The tooltip content also receives the selection state.
                UpdateButton(
                    updateItem = updateItem,
                    onClick = updateApplication,
                    modifier = Modifier.padding(end = 0.5.unit),
                    tooltip = {
                        UpdateButtonContent(updateItem, selected)
                    }
                )
            }
            InstalledToolMenu(
                tool = entry,
                available = available,
                suppressOnboarding = suppressOnboarding,
                onUninstalling = onUninstalling,
            )
        },
    )
}
