/*
 * Declines deleting one application's leftover directories: it logs the application's display name
 * and clears the shared pending-application state without removing anything.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.fus.FusEnums
import org.tinylog.kotlin.Logger

class CancelLeftoverDeletion(
    private val application: Application,
    private val confirmDeleteState: MutableState<Application?>
) : (FusEnums.UIGenerator) -> Unit {

    override fun invoke(it: FusEnums.UIGenerator) {
        Logger.debug("Canceled deletion of leftover IDE directories for ${application.displayName}")
        // Null means no application awaits confirmation; ConfirmLeftoverDeletion resets the same
        // state to null.
        confirmDeleteState.value = null
    }
}
