/*
 * Adds Icon.Clear, backed by a lazily built vector that is created once and then shared by all
 * callers.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _clear: ImageVector by lazy { placeholderIcon("Clear", Color(0xFFCC6E33), PlaceholderShape.Triangle) }

public val Icon.Clear: ImageVector
    get() = _clear
