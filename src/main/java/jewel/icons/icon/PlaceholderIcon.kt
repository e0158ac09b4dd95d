/*
 * Draws simple one-shape icons: each caller picks a name, colour and shape, and a single filled
 * path is traced on a 24 by 24 viewport sized 24.dp, so one path unit is one dp.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal enum class PlaceholderShape { Circle, Square, Triangle, Diamond }

/** A 24dp icon made of one solid shape in one colour, standing in for missing art. */
internal fun placeholderIcon(name: String, color: Color, shape: PlaceholderShape): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(color)) {
        when (shape) {
            // Two half-circle arcs of radius 8 run from the top point (12,4) to the bottom (12,20)
            // and back, centred on (12,12).
            PlaceholderShape.Circle -> {
                moveTo(12f, 4f)
                arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 20f)
                arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 4f)
            }
            PlaceholderShape.Square -> {
                // A 14-unit square inset by 5 from each edge of the viewport.
                moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f)
            }
            PlaceholderShape.Triangle -> {
                moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f)
            }
            PlaceholderShape.Diamond -> {
                moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f)
            }
        }
        // Closes whichever outline was traced, so no branch needs to repeat its starting point.
        close()
    }.build()
