package compose.components.dragAndDrop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Wrapper that specifies drag handle.
 * Reports its coordinates to the enclosing [DragTargetInfo], if there is one.
 */
@Composable
fun DragHandle(
    content: @Composable BoxScope.() -> Unit,
) {
    // find ancestor for this wrapper, may be absent
    val dragTargetInfo = LocalDragTargetInfo.current

    Box(
        modifier = Modifier.let {
            // Without a DragTargetInfo ancestor the handle is a plain Box and reports nothing.
            if (dragTargetInfo == null) {
                it
            } else {
                // find drag handle's coordinates and provide them to DragTargetInfo
                it.onGloballyPositioned { coordinates ->
                    dragTargetInfo.dragHandleCoords = coordinates
                }
            }
        }
    ) {
        // The content keeps its BoxScope, so alignment modifiers inside it still work.
        content()
    }
}
