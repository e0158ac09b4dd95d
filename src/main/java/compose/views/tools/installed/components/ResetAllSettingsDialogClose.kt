/*
 * Closes the reset-all-settings dialog by setting the shared state that ResetAllSettingsContent
 * turns on back to false.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState

class ResetAllSettingsDialogClose(private val resetAllSettingsDialogState: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        resetAllSettingsDialogState.value = false
    }
}
