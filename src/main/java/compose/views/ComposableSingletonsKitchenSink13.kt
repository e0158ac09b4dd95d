package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

/**
 * With enabled = false the link shows its disabled look and ignores clicks.
 */
@Composable
private fun RowScope.invoke() {
    Link(
        text = "Link disabled",
        onClick = {},
        enabled = false,
    )
}
