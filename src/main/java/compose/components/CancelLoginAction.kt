package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.accounts.SpaceAccountProvider

/**
 * A callback to be invoked on cancelling a login.
 * Hides the connect dialog ([connectServiceDialogState]) and cancels the login at [provider].
 */
class CancelLoginAction(
    private val provider: SpaceAccountProvider,
    private val connectServiceDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the provider cancels, so it closes even if cancelLogin
        // throws.
        connectServiceDialogState.value = false
        provider.cancelLogin()
    }
}
