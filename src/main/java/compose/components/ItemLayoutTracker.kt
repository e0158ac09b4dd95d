/*
 * Layout callback that writes an item's vertical offset within its parent and its height, both in
 * pixels, into two shared state holders that other composables read.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import kotlin.math.roundToInt

internal class ItemLayoutTracker(
  private val density: Float,
  private val positionInList: MutableState<Int>,
  private val height: MutableState<Int>,
) : (LayoutCoordinates) -> Unit {
  override fun invoke(coordinates: LayoutCoordinates) {
    // roundToInt rounds halves up, so an offset of 12.5 is stored as 13.
    positionInList.value = coordinates.positionInParent().y.roundToInt()
    height.value = coordinates.size.height
  }
}
