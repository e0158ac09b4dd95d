/*
 * Adds Icon.FavoriteOutlined, whose vector is built once by placeholderIcon on first read and
 * reused by all later callers.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _favoriteOutlined: ImageVector by lazy { placeholderIcon("FavoriteOutlined", Color(0xFF33CC9F), PlaceholderShape.Triangle) }

public val Icon.FavoriteOutlined: ImageVector
    get() = _favoriteOutlined
