/*
 * Builds a triangle that fills the given size with its tip pointing right or down. createOutline
 * walks the three points from getPathPoints into a path, ignoring layout direction and density.
 */
package compose.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A triangular Shape used to draw an arrow.
 *
 * @see ArrowDirection
 */
internal class ArrowShape(private val direction: ArrowDirection) : Shape {

  /**
   * Calculate the points based on the given [size] and the [direction] of the arrow
   */
  private fun getPathPoints(size: Size): List<Pair<Float, Float>> = when (direction) {
    // For a 10x6 size, the points are (0,0), (5,6) and (10,0): a top edge with the tip at the
    // bottom centre.
    ArrowDirection.ToBottom -> {
      listOf(
        0f to 0f,
        size.width / 2 to size.height,
        size.width to 0f
      )
    }
    // For a 10x6 size, the points are (0,0), (10,3) and (0,6): a left edge with the tip at the
    // right middle.
    ArrowDirection.ToRight -> {
      listOf(
        0f to 0f,
        size.width to size.height / 2,
        0f to size.height
      )
    }
  }

  override fun createOutline(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density
  ): Outline {
    val pathPoints = getPathPoints(size)
    val path = Path()

    // The first point starts the path, and each later point adds an edge from the previous one.
    pathPoints.forEachIndexed { index, point ->
      if (index == 0) {
        path.moveTo(point.first, point.second)
      } else {
        path.lineTo(point.first, point.second)
      }
    }

    return Outline.Generic(path)
  }
}
