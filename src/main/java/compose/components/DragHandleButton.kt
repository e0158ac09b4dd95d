/*
 * Wraps the drag icon in DragHandle, and gives the icon a null content description.
 */
package compose.components

import androidx.compose.runtime.Composable
import compose.components.dragAndDrop.DragHandle
import jewel.Icon
import jewel.icons.Icon
import jewel.icons.icon.Drag

/** The grip shown on a hovered or selected row that can be dragged to a new place. */
@Composable
fun DragHandleButton() {
    DragHandle {
        Icon(Icon.Drag, null)
    }
}
