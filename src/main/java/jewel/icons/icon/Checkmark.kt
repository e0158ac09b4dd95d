/*
 * Adds Icon.Checkmark; the lazy delegate builds its vector once, on first access, and every later
 * read returns it.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _checkmark: ImageVector by lazy { placeholderIcon("Checkmark", Color(0xFFCC5033), PlaceholderShape.Square) }

public val Icon.Checkmark: ImageVector
    get() = _checkmark
