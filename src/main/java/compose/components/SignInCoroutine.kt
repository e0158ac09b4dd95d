/*
 * Validates the entered URL, then connects a "space" service through the service manager while
 * updating the shared UI states. A blank URL or one already connected sets an error and stops; a
 * successful connect fires the sign-in callback and marks login as started.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import name.kropp.kotlinx.gettext.I18n

// signs in to entered instance
class SignInCoroutine(
    private val i18n: I18n,
    private val loggedAccounts: State<List<SpaceServiceInstance>>,
    private val serviceManager: ServiceManager,
    private val onSignIn: (FusEnums.UIGenerator) -> Unit,
    private val eventGenerator: FusEnums.UIGenerator,
    private val signingInState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val urlState: MutableState<String>,
    private val loginStartedState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Each run starts clean, so an earlier failure's loader flag and message don't linger.
        signingInState.value = false
        errorMessageState.value = null
        if (urlState.value.isBlank()) {
            errorMessageState.value = i18n.tr("URL is empty")
            return
        }
        val workspaceAlreadyPresent =
            loggedAccounts.value.any { it.instanceUrl.contains(urlState.value, ignoreCase = true) }
        if (workspaceAlreadyPresent) {
            errorMessageState.value = i18n.tr("Instance already connected")
            return
        }
        // Set before connect so the loader shows while the connect call runs.
        signingInState.value = true
        try {
            serviceManager.connect("space", SpaceServiceConfig(urlState.value))
            // Reached only if connect returns without throwing; signingInState stays true
            // afterwards.
            onSignIn(eventGenerator)
            loginStartedState.value = true
            errorMessageState.value = null
        } catch (e: InvalidUrlException) {
            // Only InvalidUrlException is caught here; its error field becomes the shown message.
            signingInState.value = false
            errorMessageState.value = e.error
        }
    }
}
