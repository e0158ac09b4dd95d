/*
 * Wraps a MutableState<Boolean> as a callback that stores each value passed to it.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class CheckboxStateSetter(private val checkboxState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        checkboxState.value = it
    }
}
