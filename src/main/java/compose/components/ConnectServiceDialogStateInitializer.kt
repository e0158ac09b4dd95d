/*
 * Creates a new Compose Boolean state on each call, starting at false, for the connect dialog.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ConnectServiceDialogStateInitializer : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
