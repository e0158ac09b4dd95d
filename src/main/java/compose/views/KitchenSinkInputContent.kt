/*
 * Stores typed text in the caller's MutableState, recomposing whatever reads it.
 */
package compose.views

import androidx.compose.runtime.MutableState

/**
 * Writes the text typed into a Kitchen Sink input.
 */
internal object KitchenSinkInputContent {
    fun setText(textState: MutableState<String>, text: String) {
        textState.value = text
    }
}
