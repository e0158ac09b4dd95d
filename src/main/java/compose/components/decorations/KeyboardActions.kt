/*
 * Adds Enter and Escape handling to any composable: it requests focus once when first composed,
 * then checks key events in the preview pass, before focused children see them. A matching
 * key-down with a non-null callback calls freeFocus, runs that callback and consumes the event.
 * All other events pass through.
 */
package compose.components.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true
) = composed {
    val focusRequester = remember { FocusRequester() }
    // A Unit key runs this once per entry into composition, so recomposition does not pull focus
    // back.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    focusRequester(focusRequester)
        .focusable(enabled)
        .onPreviewKeyEvent {
            // Only key-down is matched, so a press fires the callback once, not again on release.
            if (it.type == KeyEventType.KeyDown) {
                if (it.key.nativeKeyCode == Key.Enter.nativeKeyCode && onEnter != null) {
                    focusRequester.freeFocus()
                    onEnter.invoke()
                    return@onPreviewKeyEvent true
                }

                if (it.key.nativeKeyCode == Key.Escape.nativeKeyCode && onEscape != null) {
                    focusRequester.freeFocus()
                    onEscape.invoke()
                    return@onPreviewKeyEvent true
                }
            }

            // Unmatched keys, and Enter or Escape without a callback, reach the focused child.
            return@onPreviewKeyEvent false
        }
}
