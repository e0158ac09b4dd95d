/*
 * Placement block that puts the stored placeable at a fixed offset. Unlike placeRelative, place
 * does not mirror the position in right-to-left layouts.
 */
package compose.components

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset

internal class WithoutSizeConstraintsPlacement(
  private val placeable: Placeable,
  private val offset: IntOffset,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(scope: Placeable.PlacementScope) = with(scope) {
    placeable.place(offset.x, offset.y)
  }
}
