/*
 * Draws the ContextHelp icon, applying the caller's modifier.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.icons.Icon
import jewel.icons.icon.ContextHelp

@Composable
private fun invoke(modifier: Modifier) {
    // Fully qualified because the imported name Icon already refers to the jewel icons holder.
    androidx.compose.material.Icon(
        Icon.ContextHelp,
        modifier = modifier,
        contentDescription = "Icon description goes here",
    )
}
