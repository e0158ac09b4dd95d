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
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showExternalLinkIcon: Boolean = false,
    onClick: () -> Unit,
) = Link(text, modifier, onClick = onClick, enabled = enabled, external = showExternalLinkIcon)

/** The plain form, so that `LinkButton(text, onClick)` and `LinkButton(text) { … }` both read naturally. */
@Composable
fun LinkButton(text: String, onClick: () -> Unit) = LinkButton(text, Modifier, onClick = onClick)
