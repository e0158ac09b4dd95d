/*
 * Builds a callback that writes each received string into nameState.
 */
package compose.views

import androidx.compose.runtime.MutableState

private fun lambda3(nameState: MutableState<String>): (String) -> Unit = {
    nameState.value = it
}
