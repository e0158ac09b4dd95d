/*
 * Emits one draggable, droppable row for each installed tool into a collapsible column, and
 * scrolls a row into view when it becomes selected or is hovered as a drop target. Each row
 * measures its own offset and height within its parent, scaled by density, and passes them to the
 * scroll effect. The selected index comes from shared state, and a row's uninstall request is
 * written into shared mutable state. A group spacer follows whenever any later group is visible.
 */
package compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import compose.components.dragAndDrop.DragInfo
import compose.components.dragAndDrop.DropTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent

import compose.components.dragAndDrop.DragTarget
import compose.components.dragAndDrop.LocalDragInfo
import compose.components.layout.CollapsibleColumnScope

import kotlin.math.roundToInt

@Composable
internal fun CollapsibleColumnScope.InstalledToolsContent(
    installedTools: List<ToolItem>,

    manuallyInstalledGroupVisible: Boolean,
    autoInstalledGroupVisible: Boolean,
    availableGroupVisible: Boolean,

    density: Float,
    listIsFiltered: Boolean,


    uninstallingToolState: MutableState<ToolUninstallInfo?>,
    selectedIndex: State<Int?>,
) {
    //Installed
    installedTools.forEachIndexed { index, toolItem ->
        val horizontalScroll = LocalViewportScrollState.current
        val viewportSize = LocalViewportSize.current

        val dragInfo = LocalDragInfo.current

        // Remembered per row, so the measurements survive recomposition. Both read 0 until the
        // first layout pass.
        val positionInListState = remember { mutableStateOf(0) }
        val heightState = remember { mutableStateOf(0) }
        var positionInList by positionInListState
        var height by heightState
        // Keyed on density so the callback is rebuilt only when the scale changes. For example, a
        // 300-pixel offset at density 2 is stored as 150.
        val onPositioned = remember(positionInListState, heightState, density) {
            { coordinates: LayoutCoordinates ->
                // Track where the item sits in the list and how tall it is
                positionInList = (coordinates.positionInParent().y / density).roundToInt()
                height = (coordinates.size.height / density).roundToInt()
            }
        }
        // The index ties this row to its DropTarget. The third argument is true only when the list
        // is unfiltered.
        DragTarget(index, Modifier.onGloballyPositioned(onPositioned), listIsFiltered.not()) {
            ToolItemContent(
                index,
                toolItem,
                listIsFiltered,
                uninstallingToolState,
                viewportSize,
                positionInList,
                height,
                dragInfo,
                horizontalScroll,
                selectedIndex
            )
        }
    }
    // Separates the installed rows from whichever following group is shown.
    if (manuallyInstalledGroupVisible || autoInstalledGroupVisible || availableGroupVisible) ToolsGroupSpacer()
}

// One installed row: a drop target that draws the item and scrolls it into view once selected.
@Composable
private fun ToolItemContent(
    index: Int,
    toolItem: ToolItem,
    listIsFiltered: Boolean,
    uninstallingToolState: MutableState<ToolUninstallInfo?>,
    viewportSize: IntSize,
    positionInList: Int,
    height: Int,
    dragInfo: DragInfo,
    horizontalScroll: ScrollState,
    selectedIndex: State<Int?>,
) = DropTarget(index) { isCurrentDropTarget ->
    val isSelected = selectedIndex.value == index || isCurrentDropTarget
    // The second flag is true only in the unfiltered list. The callback stores whatever uninstall
    // info the item reports into the shared state.
    toolItem.content(isSelected, !listIsFiltered) { uninstallingToolState.value = it }
    // Keyed on isSelected, so a new scroll starts each time the row becomes selected. Deselection
    // relaunches the effect but does nothing.
    LaunchedEffect(isSelected) {
        if (isSelected) {
            val center = viewportSize.center.y
            // Rows above the viewport centre scroll to 0. Otherwise the target is offset minus
            // centre minus height, e.g. centre 200, offset 500, height 40 gives 260.
            val pos = if (positionInList < center) 0 else positionInList - center - height
            // Uses linear easing, and runs slower while a drag is in progress: 900 ms instead of
            // 400 ms.
            horizontalScroll.animateScrollTo(
                pos, animationSpec = tween(easing = LinearEasing, durationMillis = if (dragInfo.isDragging) 900 else 400)
            )
        }
    }
}
