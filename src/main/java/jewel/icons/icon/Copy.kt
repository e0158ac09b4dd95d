/*
 * Adds Icon.Copy, a vector created lazily on first use and returned unchanged on every later read.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _copy: ImageVector by lazy { placeholderIcon("Copy", Color(0xFFCCA933), PlaceholderShape.Circle) }

public val Icon.Copy: ImageVector
    get() = _copy
