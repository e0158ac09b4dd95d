/*
 * A function object that writes each string it receives into the given MutableState's value.
 */
package compose.views

import androidx.compose.runtime.MutableState

private class TextFieldChanged(private val textStateDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        textStateDelegate.value = it
    }

}
