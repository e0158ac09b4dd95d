package compose.components

import androidx.compose.ui.Alignment

/**
 * Alignment of a callout relative to an anchor.
 */
public enum class CalloutAlignment {
  Top, Bottom, Start, End;

  /**
   * This is the anchor point for each side. Start and End are resolved against the layout
   * direction when aligned.
   */
  public val alignment: Alignment
    get() = when (this) {
      Top -> Alignment.TopCenter
      Bottom -> Alignment.BottomCenter
      Start -> Alignment.CenterStart
      End -> Alignment.CenterEnd
    }
}
