/*
 * Adds Icon.Home; the lazy delegate builds the vector on first use and keeps returning that
 * instance.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _home: ImageVector by lazy { placeholderIcon("Home", Color(0xFF3364CC), PlaceholderShape.Diamond) }

public val Icon.Home: ImageVector
    get() = _home
