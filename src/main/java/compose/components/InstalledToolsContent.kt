/*
 * Renders each shown installed tool as a row that is both a drag source and a drop target,
 * highlights the row when it is selected or involved in a drag, and scrolls the viewport toward a
 * highlighted row. Each row keeps its list position and height in remembered state that is handed
 * to ItemLayoutTracker in onGloballyPositioned, and the scroll effect reads them when selection
 * changes. Each row's content gets an UninstallInfoSetter built over the shared
 * newUninstallingToolState. Dragging is turned off while the list is filtered.
 */
package compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.center

import compose.components.dragAndDrop.DragTarget
import compose.components.dragAndDrop.DropTarget
import compose.components.dragAndDrop.LocalDragInfo
import compose.components.layout.CollapsibleColumnScope

internal class InstalledToolsContent(
    private val shownInstalledTools: List<NewToolItem>,
    private val availableGroupVisible: Boolean,
    private val density: Float,
    private val listIsFiltered: Boolean,
    private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
    private val selectedIndex: MutableState<Int>,
) {

    @Composable
    operator fun invoke(scope: CollapsibleColumnScope) {
        // The remember calls here have no key(), so their state belongs to the loop position: if
        // rows reorder, position and height follow the index rather than the item.
        shownInstalledTools.forEachIndexed { itemIdx, item ->
            val viewportScrollState = LocalViewportScrollState.current
            val viewportSize = LocalViewportSize.current
            val dragInfo = LocalDragInfo.current
            val positionInListState = remember {
                mutableStateOf(0)
            }
            var positionInList by positionInListState
            val heightState = remember {
                mutableStateOf(
                    0
                )
            }
            var height by heightState
            DragTarget(
                itemIdx,
                Modifier.onGloballyPositioned(
                    remember(positionInListState, heightState, density) {
                        ItemLayoutTracker(density, positionInListState, heightState)
                    }
                ),
                !listIsFiltered
            ) { isCurrentDragTarget ->
                DropTarget(itemIdx, enabled = !isCurrentDragTarget) { isCurrentDropTarget ->
                    val isSelected = selectedIndex.value == itemIdx || isCurrentDropTarget || isCurrentDragTarget
                    val uninstallRequestHandler =
                        remember(newUninstallingToolState) { UninstallInfoSetter(newUninstallingToolState) }
                    item.content(
                        isSelected,
                        !listIsFiltered,
                        uninstallRequestHandler,
                    )
                    // Scroll the viewport so a newly selected item comes into view; slower while dragging.
                    LaunchedEffect(isSelected) {
                        // The effect restarts on every change of isSelected, but only becoming
                        // selected scrolls.
                        if (isSelected) {
                            val center = viewportSize.center.y
                            // With a center of 300, a row at 200 scrolls to 0; a row at 800 with
                            // height 50 scrolls to 800 - 300 - 50 = 450.
                            val pos = if (positionInList < center) 0 else positionInList - center - height
                            viewportScrollState.animateScrollTo(
                                pos, animationSpec = tween(
                                    easing = LinearEasing,
                                    durationMillis = if (dragInfo.isDragging) 900 else 400
                                )
                            )
                        }
                    }
                }
            }
        }
        // The spacer follows the rows only when the available group is shown.
        if (availableGroupVisible) {
            ToolsGroupSpacer()
        }
    }
}
