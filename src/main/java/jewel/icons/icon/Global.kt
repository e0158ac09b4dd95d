/*
 * Adds Icon.Global; its vector is created lazily once and then served from the cache on every
 * read.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _global: ImageVector by lazy { placeholderIcon("Global", Color(0xFF339FCC), PlaceholderShape.Square) }

public val Icon.Global: ImageVector
    get() = _global
