package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.icons.Icon
import jewel.icons.icon.contextHelp

/**
 * The caller's modifier is passed straight to the Icon, so the caller controls size and position.
 */
@Composable
private fun invoke(modifier: Modifier) {
    androidx.compose.material.Icon(
        Icon.contextHelp,
        modifier = modifier,
        contentDescription = "Icon description goes here",
    )
}
