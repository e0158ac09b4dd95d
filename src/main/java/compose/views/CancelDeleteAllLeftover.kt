/*
 * Cancels delete-all: it ignores its UIGenerator argument, logs, and clears the flag
 * AskToConfirmDeleteAll raised, deleting nothing.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import org.tinylog.kotlin.Logger

class CancelDeleteAllLeftover(
    private val confirmDeleteAllState: MutableState<Boolean>
) : (FusEnums.UIGenerator) -> Unit {

    override fun invoke(it: FusEnums.UIGenerator) {
        Logger.debug("Canceled deletion of all leftover IDE directories")
        confirmDeleteAllState.value = false
    }
}
