package compose.components

import androidx.compose.ui.unit.Dp

/**
 * Position of a tab to be indicated.
 *
 * @param left start position of the tab, in [Dp]s
 * @param width width of the tab, in [Dp]s
 */
internal class TabSwitchTabPosition(val left: Dp, val width: Dp) {
  /**
   * End position of the tab, in [Dp]s.
   */
  val right: Dp get() = left + width

  /**
   * Equality uses left and width only; right is derived from them.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TabSwitchTabPosition) return false
    return left == other.left && width == other.width
  }

  /**
   * Hashes the same two fields as equals, so the two stay consistent.
   */
  override fun hashCode(): Int {
    var result = left.hashCode()
    result = 31 * result + width.hashCode()
    return result
  }

  override fun toString(): String {
    return "TabPosition(left=$left, right=$right, width=$width)"
  }
}
