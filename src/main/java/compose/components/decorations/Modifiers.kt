/*
 * Modifier helpers for focus and emphasis. focusableOnClick moves focus to the element on a tap,
 * land scrolls it into view, and highlight fades a tinted background; roundShape is a shared
 * circle shape. land and highlight return the modifier unchanged when disabled. The others keep
 * their requester or animation in remember inside composed, so each element has its own.
 */
package compose.components.decorations

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput

val roundShape: Shape = CircleShape

/** A click on the element's free space moves the focus to it (away from a text field). */
fun Modifier.focusableOnClick(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    // pointerInput is keyed on the remembered requester, so the tap detector is not restarted on
    // recomposition.
    focusRequester(focusRequester).focusable().pointerInput(focusRequester) {
        detectTapGestures { focusRequester.requestFocus() }
    }
}

/** When enabled, scrolls the element into view once it is placed. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.land(enabled: Boolean): Modifier = if (!enabled) this else composed {
    val requester = remember { BringIntoViewRequester() }
    // Keyed on the remembered requester, so the scroll runs once when the element enters
    // composition, not on each recomposition.
    LaunchedEffect(requester) { requester.bringIntoView() }
    bringIntoViewRequester(requester)
}

/** When enabled, flashes the element's background in the primary colour, fading out. */
fun Modifier.highlight(enabled: Boolean): Modifier = if (!enabled) this else composed {
    val alpha = remember { Animatable(0.3f) }
    // Starts at 0.3 alpha, waits 300 ms, then fades to 0 over 1500 ms.
    LaunchedEffect(alpha) { alpha.animateTo(0f, defaultTween(durationMillis = 1500, delayMillis = 300)) }
    background(MaterialTheme.colors.primary.copy(alpha = alpha.value))
}
