/*
 * Builds a callback that writes each received string into clickedUrlState.
 */
package compose.views

import androidx.compose.runtime.MutableState

private fun lambda2(clickedUrlState: MutableState<String>): (String) -> Unit = {
    clickedUrlState.value = it
}
