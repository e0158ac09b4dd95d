/*
 * Exposes a Warning vector on Icon, built on first use from a name, colour and square shape.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _warning: ImageVector by lazy { placeholderIcon("Warning", Color(0xFFCC336E), PlaceholderShape.Square) }

/**
 * Every read returns the same instance.
 */
public val Icon.Warning: ImageVector
    get() = _warning
