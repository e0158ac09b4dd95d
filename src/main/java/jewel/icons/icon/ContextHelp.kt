/*
 * Adds Icon.ContextHelp; its vector is built on the first read only, and the same object is
 * returned after that.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _contextHelp: ImageVector by lazy { placeholderIcon("ContextHelp", Color(0xFFCC8B33), PlaceholderShape.Diamond) }

public val Icon.ContextHelp: ImageVector
    get() = _contextHelp
