package components.layout

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Offset function for sliding the footer content vertically.
 *
 * The offset equals the footer's own height, placing it just below
 * its regular position.
 */
internal object ViewFooterSlideOutOffset: (IntSize) -> IntOffset {
    /**
     * Positive y moves content down, so a footer of height 48 starts 48 px lower, fully below its
     * slot.
     */
    override fun invoke(it: IntSize): IntOffset = IntOffset(0, it.height)
}
