/*
 * Adds Icon.Blog, whose vector is drawn by placeholderIcon on first read and then reused as one
 * shared instance.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _blog: ImageVector by lazy { placeholderIcon("Blog", Color(0xFFCC3333), PlaceholderShape.Circle) }

public val Icon.Blog: ImageVector
    get() = _blog
