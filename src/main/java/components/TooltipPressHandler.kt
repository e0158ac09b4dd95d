/*
 * Switches the tooltip text to the copied message on any press.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Observer for press events
 */
internal class TooltipPressHandler(
    private val copiedTooltipText: String,
    private val tooltipText: MutableState<String>
) : (Offset) -> Unit {
    /**
     * The press position is ignored, so every press has the same effect.
     */
    override fun invoke(position: Offset) {
        tooltipText.showCopiedTooltip(copiedTooltipText)
    }
}
