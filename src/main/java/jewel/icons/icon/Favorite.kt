/*
 * Adds Icon.Favorite; the lazy delegate creates the vector on first use and returns that same
 * object thereafter.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _favorite: ImageVector by lazy { placeholderIcon("Favorite", Color(0xFF33CC81), PlaceholderShape.Square) }

public val Icon.Favorite: ImageVector
    get() = _favorite
