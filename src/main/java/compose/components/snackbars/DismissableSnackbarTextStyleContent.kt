/*
 * Applies the body2 text style to snackbar content, then uses a text-only layout when the receiver
 * action is null, or a new-line button layout otherwise.
 */
package compose.components.snackbars

import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable

/**
 * A container composable content that provides text style for Snackbars.
 */
@Composable
internal fun (@Composable () -> Unit)?.DismissableSnackbarTextStyleContent(content: @Composable () -> Unit) {
  ProvideTextStyle(value = MaterialTheme.typography.body2) {
    if(this == null) {
      TextOnlySnackbar(content)
    }
    else {
      NewLineButtonSnackbar(content, this)
    }
  }
}
