/*
 * Adds Icon.Gift, built by placeholderIcon on first access and returned as the same instance
 * afterwards.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _gift: ImageVector by lazy { placeholderIcon("Gift", Color(0xFF33BDCC), PlaceholderShape.Circle) }

public val Icon.Gift: ImageVector
    get() = _gift
