/*
 * Runs when a press starts a drag. It decides whether dragging is allowed, then fills the shared
 * drag state with the item's content, size, window offset, press offset and index. The drag-change
 * and stop handlers read the allowDrag flag it sets, so it must run before them.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntSize

internal class DragTargetPointerHandler(
    private val dragTargetInfo: DragTargetInfo,
    private val currentState: DragInfo,
    private val index: Int,
    private val currentOffset: MutableState<Offset>,
    private val allowDrag: MutableState<Boolean>,
    private val content: @Composable (Boolean) -> Unit,
    private val currentSize: MutableState<IntSize>
) : ((Offset) -> Unit) {

    override fun invoke(pointerOffset: Offset) {
        val dragHandleRef = dragTargetInfo.dragHandleCoords
        // With a drag handle set, dragging starts only when the pointer is inside it
        allowDrag.value = if (dragHandleRef == null) {
            true
        } else {
            // pointerOffset is relative to the item, so adding the item's window offset gives a
            // window position that can be compared with the handle's window bounds.
            val pointerPos = currentOffset.value + pointerOffset
            dragHandleRef.isAttached && dragHandleRef.boundsInWindow().contains(pointerPos)
        }

        if (allowDrag.value) {
            with(currentState) {
                isDragging = true
                draggable = { content(true) }
                draggableSize = currentSize.value
                draggableOffset = currentOffset.value
                this.pointerOffset = pointerOffset
                fromIndex = index
            }
        }
    }

}
