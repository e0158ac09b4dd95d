/*
 * Adds Icon.Directory, whose vector comes from placeholderIcon once, lazily, and is then shared by
 * every caller.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _directory: ImageVector by lazy { placeholderIcon("Directory", Color(0xFFB3CC33), PlaceholderShape.Triangle) }

public val Icon.Directory: ImageVector
    get() = _directory
