/*
 * Passes the input to tryHandleIDEToken and sets the error flag to the negation of its result. It
 * then hides the loader whatever the outcome.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

internal class TroubleshootingCardSubmitAction(
    private val jba: JetBrainsAccountProvider,
    private val input: String,
    private val onTroubleshootEnd: () -> Unit,
    private val errorState: MutableState<Boolean>,
    private val loaderState: MutableState<Boolean>,
    private val textState: MutableState<String>,
) {
    suspend operator fun invoke() {
        errorState.value = jba.tryHandleIDEToken(input).not()
        loaderState.value = false
        // On success the field is emptied and the end callback runs; on failure the text is kept.
        if (errorState.value.not()) {
            textState.value = ""
            onTroubleshootEnd.invoke()
        }
    }
}
