/*
 * Wraps CollapsibleColumn with optional internal state. When expanded is null, a remembered flag
 * that starts folded flips on each title click. When the caller passes expanded, that value is
 * shown and a click only calls onToggle, which defaults to onClick.
 */
package compose.components.form

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.components.layout.CollapsibleColumn
import compose.components.layout.CollapsibleColumnScope

/**
 * A settings section that folds under its title. Without `expanded` from the caller it keeps its
 * own state and toggles it on a title click; onClick (also onToggle) is called either way.
 */
@Composable
fun CollapsibleSection(
    title: String? = null,
    expanded: Boolean? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    text: String = title.orEmpty(),
    onToggle: () -> Unit = onClick,
    content: @Composable CollapsibleColumnScope.() -> Unit,
) {
    // Read only while the caller passes no expanded value; it keeps its last value even while
    // ignored.
    val ownExpanded = remember { mutableStateOf(false) }
    CollapsibleColumn(
        title = text,
        onClick = {
            if (expanded == null) ownExpanded.value = !ownExpanded.value
            onToggle()
        },
        expanded = expanded ?: ownExpanded.value,
        modifier = modifier,
        content = content,
    )
}
