/*
 * Two overloads pick the tooltip of an Update button. The selected row shows a hotkey tooltip
 * bound to UpdateSelectedTool, and any other row a plain one. One takes a feed item's version and
 * build, the other an update item's display name.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.versionAndBuild
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import compose.jewel.HotkeyTooltip
import compose.jewel.TextTooltip
import compose.navigation.UpdateSelectedTool

/** Tooltip of a row's Update button: the selected row also names the hotkey that updates it. */
@Composable
fun UpdateButtonContent(selected: Boolean, updateInfo: RemoteFeedItem) {
    if (selected) HotkeyTooltip(updateInfo.versionAndBuild, UpdateSelectedTool) else DefaultUpdateTooltip(updateInfo)
}

@Composable
fun UpdateButtonContent(updateItem: InstalledToolViewState.UpdateItem, selected: Boolean) {
    if (selected) HotkeyTooltip(updateItem.displayName, UpdateSelectedTool) else TextTooltip(updateItem.displayName)
}
