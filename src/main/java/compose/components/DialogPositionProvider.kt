/*
 * Centers a popup in the window, ignoring the anchor bounds and layout direction entirely.
 */
package compose.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.center
import androidx.compose.ui.window.PopupPositionProvider

private object DialogPositionProvider : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val windowCenter = windowSize.center
        val popupCenter = popupContentSize.center
        // The result is the window center minus half the popup size: a window of 800x600 and a
        // popup of 200x100 give (300, 250), and a popup larger than the window gets negative
        // offsets.
        return IntOffset(
            x = windowCenter.x - popupCenter.x,
            y = windowCenter.y - popupCenter.y
        )
    }
}
