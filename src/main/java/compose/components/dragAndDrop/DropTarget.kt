/*
 * While a drag is active and the box is enabled, it checks at each layout placement whether the
 * pointer is inside the box's window bounds. If so, it stores its index as the shared drop index.
 */
package compose.components.dragAndDrop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun DropTarget(
    index: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (Boolean) -> Unit
) {
    val info = LocalDragInfo.current
    val dragPosition = info.isDragging
    // The dragged item's window offset plus the press point inside it gives the pointer's current
    // window position.
    val dragOffset = info.draggableOffset + info.pointerOffset

    Box(modifier = if (enabled && dragPosition) {
        val layoutCoord = remember(dragOffset, info, index) {
            { coord: LayoutCoordinates ->
                if (coord.boundsInWindow().contains(dragOffset)) {
                    info.toIndex = index
                }
            }
        }
        modifier.onGloballyPositioned(layoutCoord)
    } else modifier) {
        // Content gets true only while this box holds the current drop index.
        content(dragPosition && enabled && info.toIndex == index)
    }
}
