/*
 * Exposes a Search vector on Icon, built on first use from a name, colour and square shape.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _search: ImageVector by lazy { placeholderIcon("Search", Color(0xFFB333CC), PlaceholderShape.Square) }

/**
 * Every read returns the same instance.
 */
public val Icon.Search: ImageVector
    get() = _search
