/*
 * Adds Icon.Error, whose vector is produced lazily by placeholderIcon and then reused rather than
 * rebuilt.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _error: ImageVector by lazy { placeholderIcon("Error", Color(0xFF3CCC33), PlaceholderShape.Triangle) }

public val Icon.Error: ImageVector
    get() = _error
