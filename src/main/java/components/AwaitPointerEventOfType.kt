/*
 * Filters a pointer input stream down to one event type, suspending until the next event arrives
 * on the given pass.
 */
package components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Calls onEvent for every pointer event of the given type, forever
 */
suspend fun AwaitPointerEventScope.awaitPointerEventOfType(
    pass: PointerEventPass,
    eventType: PointerEventType,
    onEvent: AwaitPointerEventScope.(event: PointerEvent) -> Unit
) {
    // The loop has no exit condition, so it ends only when awaitPointerEvent or the surrounding
    // coroutine stops it with an exception, such as cancellation.
    while (true) {
        awaitPointerEvent(pass).let { event ->
            if (event.type == eventType) {
                // Events of other types are dropped without reaching onEvent.
                this.onEvent(event)
            }
        }
    }
}
