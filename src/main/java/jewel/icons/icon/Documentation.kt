/*
 * Adds Icon.Documentation; the lazy delegate calls placeholderIcon a single time and hands back
 * that same vector afterwards.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _documentation: ImageVector by lazy { placeholderIcon("Documentation", Color(0xFF95CC33), PlaceholderShape.Diamond) }

public val Icon.Documentation: ImageVector
    get() = _documentation
