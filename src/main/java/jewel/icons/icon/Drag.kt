/*
 * Adds Icon.Drag; the vector is made once, when first requested, and that single instance is
 * returned from then on.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _drag: ImageVector by lazy { placeholderIcon("Drag", Color(0xFF5ACC33), PlaceholderShape.Square) }

public val Icon.Drag: ImageVector
    get() = _drag
