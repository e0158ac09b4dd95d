/*
 * Adds Icon.IssueTracker; its vector is produced on the first read only and the cached result
 * serves every later read.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

/** Placeholder art: one solid square. */
private val _issueTracker: ImageVector by lazy { placeholderIcon("IssueTracker", Color(0xFF3C33CC), PlaceholderShape.Square) }

public val Icon.IssueTracker: ImageVector
    get() = _issueTracker
