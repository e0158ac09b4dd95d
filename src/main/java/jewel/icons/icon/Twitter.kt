/*
 * Exposes a Twitter vector on Icon, built on first use from a name, colour and circle shape.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _twitter: ImageVector by lazy { placeholderIcon("Twitter", Color(0xFFCC338B), PlaceholderShape.Circle) }

/**
 * Every read returns the same instance.
 */
public val Icon.Twitter: ImageVector
    get() = _twitter
