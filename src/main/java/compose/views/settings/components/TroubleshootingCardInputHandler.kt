/*
 * Handles each text change by clearing the error flag and storing the input. For non-blank input
 * it also shows the loader and launches the submit step on jba's coroutine scope.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

import kotlinx.coroutines.launch

internal class TroubleshootingCardInputHandler(
    private val jba: JetBrainsAccountProvider,
    private val onTroubleshootEnd: () -> Unit,
    private val errorState: MutableState<Boolean>,
    private val loaderState: MutableState<Boolean>,
    private val textState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        errorState.value = false
        textState.value = input
        // Blank input such as two spaces is stored but never submitted, and the loader keeps its
        // current value.
        if (input.isBlank().not()) {
            loaderState.value = true
            // Each non-blank change starts its own coroutine, and nothing here cancels earlier
            // ones.
            jba.launch {
                TroubleshootingCardSubmitAction(
                    jba = jba,
                    input = input,
                    onTroubleshootEnd = onTroubleshootEnd,
                    errorState = errorState,
                    loaderState = loaderState,
                    textState = textState,
                ).invoke()
            }
        }
    }
}
