package compose.components.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Class that holds the drag handle's coordinates
 */
class DragTargetInfo {
    /**
     * Null until the handle is first positioned, or when no handle exists.
     */
    var dragHandleCoords: LayoutCoordinates? by mutableStateOf(null)
}
