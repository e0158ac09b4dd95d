package compose.components.dragAndDrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Class that provides info about current
 * drag status.
 * Stores composable that will be used as draggable,
 * indexes of draggable item start & end positions,
 * drag status.
 */
class DragInfo {
    /**
     * All fields are Compose state, so writes during a drag recompose the readers.
     */
    var isDragging by mutableStateOf(false)
    /**
     * Null until a drag sets the composable to draw as the dragged item.
     */
    var draggable: @Composable (() -> Unit)? by mutableStateOf(null)
    var draggableSize by mutableStateOf(IntSize.Zero)
    var draggableOffset by mutableStateOf(Offset.Zero)
    var pointerOffset by mutableStateOf(Offset.Zero)
    var direction by mutableStateOf(DragDirection.None)
    var delta by mutableStateOf(0f)
    /**
     * Minus one marks that no item is being dragged; a valid index is never negative.
     */
    var fromIndex by mutableStateOf(-1)
    var toIndex by mutableStateOf(-1)
}
