/*
 * Exposes a WhatsNew vector on Icon, built on first use from a name, colour and triangle shape.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _whatsNew: ImageVector by lazy { placeholderIcon("WhatsNew", Color(0xFFCC3350), PlaceholderShape.Triangle) }

/**
 * Every read returns the same instance.
 */
public val Icon.WhatsNew: ImageVector
    get() = _whatsNew
