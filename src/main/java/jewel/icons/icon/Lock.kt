/*
 * Adds Icon.Lock; the vector is drawn when first read and the same object is returned after that.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _lock: ImageVector by lazy { placeholderIcon("Lock", Color(0xFF7833CC), PlaceholderShape.Diamond) }

public val Icon.Lock: ImageVector
    get() = _lock
