/*
 * Defines a 24×24 dp vector icon as an extension property on Icon. It is built on first access,
 * stored in a private nullable cache and returned from it afterwards. Its one path draws a filled
 * rounded rectangle with a triangular cut-out.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

public val Icon.YouTube: ImageVector
  get() {
    // Once built, the cached vector is returned, so the builder and path steps run only on the
    // first read.
    if (_youTube != null) {
      return _youTube!!
    }
    _youTube = Builder(name = "YouTube", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
        viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
      // Even-odd filling leaves the triangle unpainted because it lies wholly inside the outer
      // outline, so it shows as a hole in the dark shape.
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
          strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
          pathFillType = EvenOdd) {
        // The outer outline spans x 2 to 22 and y about 4.5 to 19.5, with cubic curves rounding
        // its corners.
        moveTo(21.0054f, 5.6171f)
        curveTo(21.435f, 6.2502f, 21.7074f, 6.9766f, 21.7999f, 7.7361f)
        curveTo(21.9245f, 8.8829f, 21.9913f, 10.0353f, 22.0f, 11.1889f)
        verticalLineTo(12.8068f)
        curveTo(21.9913f, 13.9605f, 21.9245f, 15.113f, 21.7999f, 16.26f)
        curveTo(21.7071f, 17.0187f, 21.4347f, 17.7444f, 21.0054f, 18.3768f)
        curveTo(20.4906f, 18.9415f, 19.7656f, 19.2686f, 19.0016f, 19.2808f)
        curveTo(16.2026f, 19.4953f, 12.0f, 19.5028f, 12.0f, 19.5028f)
        curveTo(12.0f, 19.5028f, 6.7996f, 19.4521f, 5.1997f, 19.2882f)
        curveTo(4.376f, 19.2728f, 3.5885f, 18.9471f, 2.9946f, 18.3761f)
        curveTo(2.565f, 17.7438f, 2.2926f, 17.018f, 2.2001f, 16.2592f)
        curveTo(2.0754f, 15.1123f, 2.0087f, 13.9599f, 2.0f, 12.8063f)
        verticalLineTo(11.1883f)
        curveTo(2.0087f, 10.0349f, 2.0755f, 8.8827f, 2.2001f, 7.7361f)
        curveTo(2.2929f, 6.9767f, 2.5653f, 6.2503f, 2.9946f, 5.6171f)
        curveTo(3.5089f, 5.052f, 4.2344f, 4.7254f, 4.9984f, 4.7151f)
        curveTo(7.7969f, 4.4981f, 11.995f, 4.4981f, 11.995f, 4.4981f)
        horizontalLineTo(12.0044f)
        curveTo(12.0044f, 4.4981f, 16.2026f, 4.4981f, 19.0016f, 4.7151f)
        curveTo(19.7656f, 4.7253f, 20.4912f, 5.052f, 21.0054f, 5.6171f)
        close()
        // The inner triangle has vertices (9.5, 8.25), (9.5, 15.75) and (15.75, 12) and points
        // right.
        moveTo(15.7544f, 12.0002f)
        lineTo(9.5024f, 8.249f)
        verticalLineTo(15.7515f)
        lineTo(15.7544f, 12.0002f)
        close()
      }
    }
    .build()
    return _youTube!!
  }

/**
 * Holds the built vector and stays null until the getter first runs.
 */
private var _youTube: ImageVector? = null
