/*
 * Adds hover tracking to a Modifier by chaining three pointer-event handlers: move, enter and
 * exit.
 */
package compose.components.decorations

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.hoverable(
    onEnter: () -> Unit = {},
    onExit: () -> Unit = {},
    onMove: (Offset) -> Unit = {},
) =
    onPointerEvent(PointerEventType.Move) {
        // Passes the position of the first pointer change in the event.
        onMove(it.changes.first().position)
    }.onPointerEvent(PointerEventType.Enter) {
        onEnter()
    }.onPointerEvent(PointerEventType.Exit) {
        onExit()
    }
