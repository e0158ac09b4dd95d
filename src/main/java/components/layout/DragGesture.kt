/*
 * Waits inside a pointer-input coroutine for the first press, then calls register on the handler
 * once and returns without reading further events.
 */
package components.layout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Компонент для отслеживания жестов перетаскивания
 */

class DragGesture(private val handler: DragHandler) {
    suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            awaitFirstDown()

            handler.register()
        }
    }
}
