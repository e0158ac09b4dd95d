/*
 * Builds a callback that writes each received string into seedState.
 */
package compose.views

import androidx.compose.runtime.MutableState

private fun lambda6(seedState: MutableState<String>): (String) -> Unit = {
    seedState.value = it
}
