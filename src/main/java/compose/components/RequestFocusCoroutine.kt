/*
 * A suspend function taking a CoroutineScope, usable as a coroutine block, that moves focus to its
 * FocusRequester when run.
 */
package compose.components

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// requests focus
class RequestFocusCoroutine(private val focusRequester: FocusRequester) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
