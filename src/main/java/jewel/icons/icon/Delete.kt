/*
 * Adds Icon.Delete; nothing is drawn until the property is first read, after which the cached
 * vector is returned.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _delete: ImageVector by lazy { placeholderIcon("Delete", Color(0xFFCCC733), PlaceholderShape.Square) }

public val Icon.Delete: ImageVector
    get() = _delete
