package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

/**
 * The empty onClick keeps the link enabled while the click does nothing.
 */
@Composable
private fun RowScope.invoke() {
    Link(
        text = "Link",
        onClick = {},
    )
}
