/*
 * Adds Icon.Expand; its vector is built on first access only and the cached result serves every
 * later read.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _expand: ImageVector by lazy { placeholderIcon("Expand", Color(0xFF33CC46), PlaceholderShape.Diamond) }

public val Icon.Expand: ImageVector
    get() = _expand
