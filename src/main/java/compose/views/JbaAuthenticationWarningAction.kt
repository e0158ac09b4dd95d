package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import kotlinx.coroutines.launch

/**
 * Handler of the JetBrains Account authentication warning: collapses the
 * warning, then starts the login flow in the provider's own scope.
 */
internal fun jbaAuthenticationWarningAction(
    jba: JetBrainsAccountProvider,
    expandedState: MutableState<Boolean>,
): (String) -> Unit = {
    expandedState.value = false
    jba.launch {
        // The warning is already collapsed before this runs; a slow or failing login leaves it
        // closed.
        jba.initiateLogin()
    }
}
