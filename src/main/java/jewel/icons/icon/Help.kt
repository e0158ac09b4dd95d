/*
 * Adds Icon.Help, whose vector is made the first time it is read and reused from then on.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _help: ImageVector by lazy { placeholderIcon("Help", Color(0xFF3381CC), PlaceholderShape.Triangle) }

public val Icon.Help: ImageVector
    get() = _help
