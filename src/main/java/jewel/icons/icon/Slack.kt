/*
 * Exposes a Slack vector on Icon, built on first use from a name, colour and diamond shape.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _slack: ImageVector by lazy { placeholderIcon("Slack", Color(0xFFCC33A9), PlaceholderShape.Diamond) }

/**
 * Every read returns the same instance.
 */
public val Icon.Slack: ImageVector
    get() = _slack
