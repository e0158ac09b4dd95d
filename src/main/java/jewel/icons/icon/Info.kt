/*
 * Adds Icon.Info, a vector built once by placeholderIcon when first requested and then shared.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _info: ImageVector by lazy { placeholderIcon("Info", Color(0xFF3346CC), PlaceholderShape.Circle) }

public val Icon.Info: ImageVector
    get() = _info
