/*
 * Measures the single text child with the incoming constraints, then makes the layout as wide as
 * the maximum width and at least as tall as a minimum chosen by line count.
 */
package compose.components.snackbars

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

/**
 * Measure policy for a text-only Snackbar:
 * * aligning container minimum height depending on whether text is single-line or not
 * * text is positioned in the center of the layout vertically
 */
internal object TextOnlySnackbarMeasurePolicy : MeasurePolicy {

  override fun MeasureScope.measure(
    measurables: List<Measurable>, constraints: Constraints
  ): MeasureResult {
    require(measurables.size == 1) {
      "text for Snackbar expected to have exactly only one child"
    }

    val textPlaceable = measurables.first().measure(constraints)
    val firstBaseline = textPlaceable[FirstBaseline]
    val lastBaseline = textPlaceable[LastBaseline]
    // Text that reports no baselines makes measuring throw.
    require(firstBaseline != AlignmentLine.Unspecified) { "No baselines for text" }
    require(lastBaseline != AlignmentLine.Unspecified) { "No baselines for text" }

    // Equal first and last baselines mean the text fits on one line.
    val minHeight =
      if(firstBaseline == lastBaseline) SnackbarMinHeightOneLine else SnackbarMinHeightTwoLines

    // With a 36px minimum and 20px text the height is 36; taller text keeps its own height.
    val containerHeight = max(minHeight.roundToPx(), textPlaceable.height)
    return layout(constraints.maxWidth, containerHeight) {
      // Halves the spare height, 16 here, giving y 8; an odd spare rounds down.
      val textPlaceY = (containerHeight - textPlaceable.height) / 2
      textPlaceable.placeRelative(0, textPlaceY)
    }
  }
}
