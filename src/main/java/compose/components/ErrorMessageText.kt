/*
 * Shows the current error message, if any, as text in the theme's onError color, shaped as content
 * for an animated visibility block.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import name.kropp.kotlinx.gettext.I18n

// error message to show on login page
class ErrorMessageText(
    private val errorMessageState: MutableState<String?>,
    private val i18n: I18n
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // A null message draws nothing; otherwise the stored text goes through i18n.tr on each
        // recomposition.
        errorMessageState.value?.let {
            Text(i18n.tr(it), color = MaterialTheme.colors.onError)
        }
    }
}
