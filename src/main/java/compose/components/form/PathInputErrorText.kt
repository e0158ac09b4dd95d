/*
 * Shows the last validation error as text in the theme's onError color; while the state holds
 * null, nothing is composed, so the error line disappears.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AnimatedVisibilityScope.PathInputErrorText(
    lastValidationErrorState: MutableState<String?>
) {
    lastValidationErrorState.value?.let { lastValidationError ->
        Text(
            text = lastValidationError,
            color = MaterialTheme.colors.onError
        )
    }
}
