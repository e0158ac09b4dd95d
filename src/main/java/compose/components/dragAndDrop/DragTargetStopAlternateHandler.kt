/*
 * Ends a drag through stopDragging, but only when the press was allowed to drag.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState

internal class DragTargetStopAlternateHandler(
    private val stopDragging: () -> Unit,
    private val allowDrag: MutableState<Boolean>
) : (() -> Unit) {

    override fun invoke() {
        if (allowDrag.value)
            stopDragging()
    }

}
