/*
 * Exposes a Settings vector on Icon, built on first use from a name, colour and triangle shape.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid triangle. */
private val _settings: ImageVector by lazy { placeholderIcon("Settings", Color(0xFFCC33C7), PlaceholderShape.Triangle) }

/**
 * Every read returns the same instance.
 */
public val Icon.Settings: ImageVector
    get() = _settings
