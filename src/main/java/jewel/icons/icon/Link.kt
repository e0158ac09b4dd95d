/*
 * Adds Icon.Link, built lazily by placeholderIcon a single time and reused on every later access.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _link: ImageVector by lazy { placeholderIcon("Link", Color(0xFF5A33CC), PlaceholderShape.Triangle) }

public val Icon.Link: ImageVector
    get() = _link
