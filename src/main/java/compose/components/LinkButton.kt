package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A link that runs an action instead of opening a URL, optionally marked with the external-link
 * icon when the action leads out of the app.
 */
@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showExternalLinkIcon: Boolean = false,
) = Link(text, modifier, onClick = onClick, enabled = enabled, external = showExternalLinkIcon)
