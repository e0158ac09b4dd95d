/*
 * Adds Icon.ExternalLink, a vector that placeholderIcon builds once, when first read, and which is
 * shared after that.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _externalLink: ImageVector by lazy { placeholderIcon("ExternalLink", Color(0xFF33CC64), PlaceholderShape.Circle) }

public val Icon.ExternalLink: ImageVector
    get() = _externalLink
