package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import kotlinx.coroutines.Job

/**
 * Observes on hover
 * Converts local pos to global pos
 * Checks if that is inside the parent bounds
 * Hides the tooltip if not
 */
internal class TooltipHoverEnterHandler(
    private val popupPosition: MutableState<Offset>,
    private val parentBounds: MutableState<Rect>,
    private val defaultTooltipText: String,
    private val showingJob: MutableState<Job>,
    private val isVisible: MutableState<Boolean>,
    private val tooltipText: MutableState<String>
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    /**
     * Uses the same check as the exit handler: the window position plus the event position, hiding
     * the tooltip when outside the parent bounds.
     */
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        val mousePosition = popupPosition.currentPopupPosition() + event.getPosition()
        parentBounds.hideIfNotHovered(
            defaultTooltipText,
            showingJob,
            isVisible,
            tooltipText,
            mousePosition
        )
    }
}
