/*
 * Sets the shared delete-all flag to true; CancelDeleteAllLeftover and ConfirmDeleteAllLeftover
 * set it back to false.
 */
package compose.views

import androidx.compose.runtime.MutableState
import org.tinylog.kotlin.Logger

class AskToConfirmDeleteAll(
    private val confirmDeleteAllState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
        confirmDeleteAllState.value = true
    }
}
