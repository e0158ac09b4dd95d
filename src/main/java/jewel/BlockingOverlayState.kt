/*
 * Holds whether a blocking overlay is shown, backed by Compose mutable state so readers of
 * displayed recompose when it changes.
 */
package jewel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class BlockingOverlayState(displayed: Boolean = false) {
    var displayed: Boolean
        get() = displayedState.value
        set(value) {
            displayedState.value = value
        }
    private val displayedState: MutableState<Boolean> = mutableStateOf(displayed)
}
