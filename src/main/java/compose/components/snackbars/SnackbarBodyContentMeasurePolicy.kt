/*
 * Measures a snackbar body from two children, the body text and then a scrollbar, and sizes the
 * layout to the text alone.
 */
package compose.components.snackbars

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object SnackbarBodyContentMeasurePolicy : MeasurePolicy {

  override fun MeasureScope.measure(
    measureables: List<Measurable>, constraints: Constraints
  ): MeasureResult {
    // Children are taken by index, so the body text must come first and the scrollbar second.
    val bodyTextPlaceable = measureables[0].measure(constraints)
    // The scrollbar gets exactly the body's height and sits at the right edge.
    val scrollbarPlaceable =
      measureables[1].measure(Constraints.fixedHeight(bodyTextPlaceable.height))
    return layout(bodyTextPlaceable.width, bodyTextPlaceable.height) {
      bodyTextPlaceable.place(0, 0)
      // The x offset is maxWidth minus half the scrollbar width: maxWidth 300 and scrollbar width
      // 8 give x 296, so half the scrollbar extends past maxWidth.
      scrollbarPlaceable.place(constraints.maxWidth - scrollbarPlaceable.width / 2, 0)
    }
  }
}
