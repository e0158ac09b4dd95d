/*
 * Adds Icon.Feedback; the vector is drawn lazily, a single time, and the cached instance is handed
 * out afterwards.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid diamond. */
private val _feedback: ImageVector by lazy { placeholderIcon("Feedback", Color(0xFF33CCBD), PlaceholderShape.Diamond) }

public val Icon.Feedback: ImageVector
    get() = _feedback
