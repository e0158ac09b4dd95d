package compose.components

import androidx.compose.ui.Alignment

/**
 * A horizontal and vertical alignment of an arrow along its adjacent side.
 */
enum class ArrowAlignment {
  /**
   * Start and End map to left/right or top/bottom depending on which property is read, so one
   * value serves both axes.
   */
  Start,
  Center,
  End;

  /** A horizontal alignment in the component's layout direction. */
  val horizontalAlignment
    get() = when (this) {
      Start -> Alignment.Start
      Center -> Alignment.CenterHorizontally
      End -> Alignment.End
    }

  /** A vertical alignment. */
  val verticalAlignment
    get() = when (this) {
      Start -> Alignment.Top
      Center -> Alignment.CenterVertically
      End -> Alignment.Bottom
    }
}
