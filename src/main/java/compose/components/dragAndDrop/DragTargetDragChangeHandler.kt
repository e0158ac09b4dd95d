/*
 * Handles each drag move: if the press was allowed to start a drag, it consumes the pointer change
 * and updates the shared drag state's vertical direction, step size and total offset.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.abs

internal class DragTargetDragChangeHandler(
    private val currentState: DragInfo,
    private val allowDrag: MutableState<Boolean>,
) : ((PointerInputChange, Offset) -> Unit) {

    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        allowDrag.value.takeIf { it }?.let {
            change.consume()

            with(currentState) {
                // Only vertical movement sets direction; for example, y going from 120 to 115
                // gives -5, so the direction is Up and delta is 5.
                val dragDelta = change.position.y - change.previousPosition.y
                direction = when {
                    dragDelta > 0 -> DragDirection.Down
                    dragDelta < 0 -> DragDirection.Up
                    else -> DragDirection.None
                }
                delta = abs(dragDelta)
                draggableOffset += Offset(dragAmount.x, dragAmount.y)
            }
        }
    }

}
