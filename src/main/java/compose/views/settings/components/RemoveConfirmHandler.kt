/*
 * Confirms removal of old tool versions. It closes the dialog at once, then runs the purge in the
 * application manager's scope with a removing flag raised for its whole length. Both MutableState
 * values are shared with the UI that shows the dialog and the loader.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.launch

class RemoveConfirmHandler(
    private val applicationManager: ApplicationManager,
    private val dialogState: MutableState<Boolean>,
    private val removingState: MutableState<Boolean>
) : (FusEnums.UIGenerator) -> Unit {

    override operator fun invoke(value: FusEnums.UIGenerator) {
        // Set before the launch, so the dialog closes even while the purge is still pending.
        dialogState.value = false
        applicationManager.launch {
            removingState.value = true
            // Not scheduled: removingState stays true until purging finishes, so the loader covers
            // the whole removal.
            applicationManager.purgeOldVersions(scheduleAutomaticPurge = false)
            // Reached only after purgeOldVersions returns normally.
            removingState.value = false
        }
    }
}
