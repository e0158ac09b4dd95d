/*
 * Closes a dialog by setting its shared visibility state to false; the UIGenerator argument is
 * ignored, so every caller closes it the same way.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums

class DialogDismissHandler(private val dialogState: MutableState<Boolean>) : (FusEnums.UIGenerator) -> Unit {
    override operator fun invoke(value: FusEnums.UIGenerator) {
        dialogState.value = false
    }
}
