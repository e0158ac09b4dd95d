package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

/**
 * Passes no onClick, so this call leans on the default handler and the given url.
 */
@Composable
private fun RowScope.invoke() {
    Link(
        text = "Link external",
        isExternal = true,
        url = "https://jetbrains.com/",
    )
}
