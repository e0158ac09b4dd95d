/*
 * Places a callout popup beside its anchor for the Compose popup system. calculatePosition matches
 * the anchor's alignment point with the same point on the popup, then adds calculateOuterOffset.
 * That offset pushes the popup off the anchor by its own size on the callout side, shifts it
 * sideways when the arrow is not centered, and adds a DefaultOffset gap plus any caller offset.
 */
package compose.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

internal class CalloutPositionProvider(
  private val calloutAlignment: CalloutAlignment,
  private val arrowAlignment: ArrowAlignment,
  private val density: Density,
  private val offset: DpOffset,
  private val arrowWidth: Dp = DefaultPaddedArrowWidth
) : PopupPositionProvider {

  fun calculateOuterOffset(calloutSize: IntSize): IntOffset {
    var outerOffset = IntOffset(0, 0)

    run {
      val callOutAlignmentOuterOffset = when (calloutAlignment) {
        CalloutAlignment.Top -> IntOffset(0, -calloutSize.height)
        CalloutAlignment.Start -> IntOffset(-calloutSize.width, 0)
        CalloutAlignment.End -> IntOffset(calloutSize.width, 0)
        CalloutAlignment.Bottom -> IntOffset(0, calloutSize.height)
      }
      outerOffset += callOutAlignmentOuterOffset
    }

    run {
      if (arrowAlignment == ArrowAlignment.Center) {
        return@run
      }

      // A Start arrow shifts the popup toward positive coordinates, and any other non-center arrow
      // toward negative ones, so the arrow end sits over the anchor's center.
      val polarity = if (arrowAlignment == ArrowAlignment.Start) 1 else -1

      val arrowOuterOffset = when (calloutAlignment) {
        CalloutAlignment.Top, CalloutAlignment.Bottom -> {
          // This is half the popup width minus half the arrow width, using integer division: a 200
          // px popup with a 24 px arrow and a Start arrow shifts x by +88.
          IntOffset(
            x = ((calloutSize.width / 2) - (with(density) { arrowWidth.roundToPx() } / 2)) * polarity,
            y = 0
          )
        }

        CalloutAlignment.Start, CalloutAlignment.End -> {
          IntOffset(
            x = 0,
            y = ((calloutSize.height / 2) - (with(density) { arrowWidth.roundToPx() } / 2)) * polarity
          )
        }
      }

      outerOffset += arrowOuterOffset
    }

    run {
      val mandatoryOffset = when (calloutAlignment) {
        CalloutAlignment.Top -> DpOffset(0.dp, -DefaultOffset)
        CalloutAlignment.Start -> DpOffset(-DefaultOffset, 0.dp)
        CalloutAlignment.End -> DpOffset(DefaultOffset, 0.dp)
        CalloutAlignment.Bottom -> DpOffset(0.dp, DefaultOffset)
      } + if (offset == DpOffset.Unspecified || offset == DpOffset.Zero) {
        DpOffset.Zero
      } else {
        offset
      }

      if (mandatoryOffset != DpOffset.Zero) {
        val convertedMandatoryOffset = IntOffset(
          x = with(density) { mandatoryOffset.x.roundToPx() },
          y = with(density) { mandatoryOffset.y.roundToPx() }
        )
        outerOffset += convertedMandatoryOffset
      }
    }

    return outerOffset
  }

  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize
  ): IntOffset {
    var popupPosition = IntOffset(0, 0)

    // Aligning a zero-size box gives the alignment point itself, so TopCenter in a 100×40 anchor
    // gives (50, 0).
    val parentAlignmentPoint = calloutAlignment.alignment.align(
      size = IntSize.Zero,
      space = IntSize(anchorBounds.width, anchorBounds.height),
      layoutDirection = layoutDirection
    )

    val relativePopupPos = calloutAlignment.alignment.align(
      size = IntSize.Zero,
      space = IntSize(popupContentSize.width, popupContentSize.height),
      layoutDirection = layoutDirection
    )

    popupPosition += IntOffset(anchorBounds.left, anchorBounds.top)
    popupPosition += IntOffset(parentAlignmentPoint.x, parentAlignmentPoint.y)
    // Subtracting the popup's matching point makes the two points meet, so a Top callout starts
    // centered on the anchor's top edge before the outer offset lifts it by its height.
    popupPosition -= IntOffset(relativePopupPos.x, relativePopupPos.y)
    popupPosition += calculateOuterOffset(popupContentSize)

    return popupPosition
  }
}
