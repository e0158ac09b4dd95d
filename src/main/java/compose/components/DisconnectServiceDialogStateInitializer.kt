/*
 * Creates a new Compose state on each call, starting at null, which the dismiss and disconnect
 * callbacks also reset to null.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.datamodel.ServiceInstance

object DisconnectServiceDialogStateInitializer : () -> MutableState<ServiceInstance?> {

    override fun invoke(): MutableState<ServiceInstance?> {
        return mutableStateOf(null)
    }
}
