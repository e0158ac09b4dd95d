/*
 * Adds Icon.Download, built by placeholderIcon the first time it is read and cached for every read
 * after that.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid circle. */
private val _download: ImageVector by lazy { placeholderIcon("Download", Color(0xFF78CC33), PlaceholderShape.Circle) }

public val Icon.Download: ImageVector
    get() = _download
