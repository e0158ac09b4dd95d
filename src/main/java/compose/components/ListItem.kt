/*
 * Holds one list row's key, header flag, Enter action and hover-aware content.
 */
package compose.components

import androidx.compose.runtime.Composable

data class ListItem(
    val key: String,
    val isHeader: Boolean = false,
    val onEnter: () -> Unit = {},
    val content: @Composable (isHovered: Boolean) -> Unit,
)
