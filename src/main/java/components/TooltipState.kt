/*
 * Small helpers over the clipboard tooltip's remembered states and pointer events. The last one
 * hides the tooltip when a pointer position falls outside the stored bounds.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import kotlinx.coroutines.Job

internal fun MutableState<Offset>.setPopupPosition(position: Offset) {
    value = position
}

internal fun MutableState<Offset>.currentPopupPosition(): Offset = value

internal fun MutableState<String>.showCopiedTooltip(text: String) {
    value = text
}

/**
 * Takes the position of the first pointer change, which is in the coordinates of the element
 * receiving the event.
 */
internal fun PointerEvent.getPosition(): Offset = changes.first().position

/** Hides the tooltip, and puts its text back, once the pointer is outside these bounds. */
internal fun MutableState<Rect>.hideIfNotHovered(
    defaultTooltipText: String,
    showingJob: MutableState<Job>,
    isVisible: MutableState<Boolean>,
    tooltipText: MutableState<String>,
    mousePosition: Offset,
) {
    // Rect.contains counts the left and top edges as inside and the right and bottom edges as
    // outside.
    if (!value.contains(mousePosition)) {
        // Cancelling the show job as well stops a pending delayed show from reopening the tooltip.
        showingJob.value.cancel()
        isVisible.value = false
        tooltipText.value = defaultTooltipText
    }
}
