/*
 * Calls stopDragging when a drag ends, skipping drags that were never allowed to start.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState

internal class DragTargetStopHandler(
    private val stopDragging: () -> Unit,
    private val allowDrag: MutableState<Boolean>
) : (() -> Unit) {

    override fun invoke() {
        if (allowDrag.value)
            stopDragging()
    }

}
