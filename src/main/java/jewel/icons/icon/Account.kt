/*
 * Builds the Account icon, a head above a shoulders shape, as a 24 by 24 unit vector on first
 * access and caches it in a private field. Both paths use the same opaque fill and no stroke.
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
 * Null until the first read of Icon.Account; the built vector is then kept here for later reads.
 */
private var _account: ImageVector? = null

/**
 * Reading this property is the only way the cached vector is built or returned.
 */
public val Icon.Account: ImageVector
    get() {
        // Skips rebuilding the vector after the first read.
        if (_account != null) {
            return _account!!
        }
        // The viewport matches the default size, so one path unit draws as one dp, for example x
        // 14.5 lands 14.5dp from the left edge.
        _account =
            ImageVector.Builder(
                    name = "Account",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // The head is a circle of radius 2.5 centred at (12, 6.5), from x 9.5 to 14.5
                    // and y 4 to 9.
                    path(
                        fill = SolidColor(Color(0xFF19191C)),
                        stroke = null,
                        strokeLineWidth = 0.0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4.0f,
                        pathFillType = PathFillType.NonZero,
                    ) {
                        // Starts at the circle's rightmost point, then four cubic curves trace it
                        // clockwise in quarters.
                        moveTo(14.5f, 6.5f)
                        // Control points sit 1.3807 from the end points, which is 2.5 times the
                        // usual quarter-circle factor of about 0.5523.
                        curveTo(14.5f, 7.8807f, 13.3807f, 9.0f, 12.0f, 9.0f)
                        curveTo(10.6193f, 9.0f, 9.5f, 7.8807f, 9.5f, 6.5f)
                        curveTo(9.5f, 5.1193f, 10.6193f, 4.0f, 12.0f, 4.0f)
                        curveTo(13.3807f, 4.0f, 14.5f, 5.1193f, 14.5f, 6.5f)
                        close()
                    }
                    // The body spans x 5 to 19 and y 11 to 22, with rounded top corners and a flat
                    // bottom at y 22.
                    path(
                        fill = SolidColor(Color(0xFF19191C)),
                        stroke = null,
                        strokeLineWidth = 0.0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4.0f,
                        pathFillType = PathFillType.NonZero,
                    ) {
                        // Starts at the left side where the top-left corner curve begins.
                        moveTo(5.0f, 15.0f)
                        // Each top corner is a quarter curve of radius 4, from (5, 15) up to (9,
                        // 11), with control offset 2.2091.
                        curveTo(5.0f, 12.7909f, 6.7909f, 11.0f, 9.0f, 11.0f)
                        horizontalLineTo(15.0f)
                        curveTo(17.2091f, 11.0f, 19.0f, 12.7909f, 19.0f, 15.0f)
                        // The body runs down to y 22, the lowest point of the icon, 2 units above
                        // the viewport's bottom edge.
                        verticalLineTo(22.0f)
                        horizontalLineTo(5.0f)
                        verticalLineTo(15.0f)
                        close()
                    }
                }
                .build()

        return _account!!
    }
