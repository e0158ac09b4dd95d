/*
 * Builds the Bell icon, a bell body and a clapper below it, as a 24 by 24 unit vector on first
 * access and caches it in a private field. The two paths share the same opaque fill with no
 * stroke, and they do not touch.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Null until the first read of Icon.Bell, then holds the built vector for later reads.
 */
private var _bell: ImageVector? = null

public val Icon.Bell: ImageVector
    get() {
        // A stored vector is returned directly, so the builder below runs only once.
        if (_bell != null) {
            return _bell!!
        }
        // With the viewport equal to the default size, path units map one to one onto dp.
        _bell =
            ImageVector.Builder(
                    name = "Bell",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // The bell body runs from a flat rim at y 17 up to a rounded top at (12, 3).
                    path(
                        fill = SolidColor(Color(0xFF19191C)),
                        stroke = null,
                        strokeLineWidth = 0.0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4.0f,
                        pathFillType = PathFillType.NonZero,
                    ) {
                        // Starts at the upper left of the body, where the straight left side meets
                        // the curved top.
                        moveTo(7.991f, 5.8252f)
                        // The sides slope outward toward the rim, which spans x 4 to 20.
                        lineTo(4.0f, 17.0f)
                        horizontalLineTo(20.0f)
                        lineTo(16.009f, 5.8252f)
                        // Two curves meet at the top point (12, 3), forming the dome between x
                        // 7.991 and 16.009.
                        curveTo(15.4039f, 4.131f, 13.7991f, 3.0f, 12.0f, 3.0f)
                        curveTo(10.2009f, 3.0f, 8.5961f, 4.131f, 7.991f, 5.8252f)
                        close()
                    }
                    // The clapper is a half-disc below y 19, leaving a 2 unit gap under the rim at
                    // y 17.
                    path(
                        fill = SolidColor(Color(0xFF19191C)),
                        stroke = null,
                        strokeLineWidth = 0.0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4.0f,
                        pathFillType = PathFillType.NonZero,
                    ) {
                        // Starts at the clapper's bottom point, about 21.92, near the centre line
                        // x 12.
                        moveTo(12.0f, 21.9231f)
                        // Curves up to the left end (9, 19), a line crosses to (15, 19), and the
                        // mirrored curve returns to the start.
                        curveTo(10.3645f, 21.944f, 9.0215f, 20.6355f, 9.0f, 19.0f)
                        horizontalLineTo(15.0f)
                        curveTo(14.9785f, 20.6355f, 13.6355f, 21.944f, 12.0f, 21.9231f)
                        close()
                    }
                }
                .build()

        return _bell!!
    }
