/*
 * Copies the laid-out node's window position into the shared popupPosition state each time it is
 * invoked.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

/**
 * Observer for position changes
 */
internal class TooltipPositionHandler(private val popupPosition: MutableState<Offset>) :
    (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // This is the top-left offset relative to the window, not the parent.
        val position = coordinates.positionInWindow()
        popupPosition.setPopupPosition(position)
    }
}
