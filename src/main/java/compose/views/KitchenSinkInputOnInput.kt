/*
 * Adapts a string callback by passing the held state and each new string on to
 * KitchenSinkInputContent.setText.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkInputOnInput(
    private val textState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        KitchenSinkInputContent.setText(textState, it)
    }
}
