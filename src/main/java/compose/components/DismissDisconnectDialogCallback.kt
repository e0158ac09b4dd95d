package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums

/**
 * A callback to be invoked on dismissing a dialog to disconnect ([disconnectServiceDialogState])
 * an account.
 */
class DismissDisconnectDialogCallback(
    private val disconnectServiceDialogState: MutableState<ServiceInstance?>
) : (FusEnums.UIGenerator) -> Unit {
    /**
     * The generator is ignored: dismissing is not logged, only the dialog state is cleared.
     */
    override fun invoke(_eventGenerator: FusEnums.UIGenerator) {
        // Null means no instance is pending disconnection, which hides the dialog.
        disconnectServiceDialogState.value = null
    }
}
