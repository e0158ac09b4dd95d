/*
 * Adds Icon.More, whose vector placeholderIcon creates once, on first access, and which is shared
 * afterwards.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _more: ImageVector by lazy { placeholderIcon("More", Color(0xFF9533CC), PlaceholderShape.Circle) }

public val Icon.More: ImageVector
    get() = _more
