/*
 * Renders a dialog in which the user types a Space organization URL and starts a sign-in. Four
 * remembered state holders (URL text, signing-in flag, login-started flag, error message) are
 * handed to SignInCoroutine, and the dialog body reads them back to pick which status line fades
 * in, whether the input shows an error and whether the primary button is enabled. The sign-in runs
 * in the service manager's coroutine scope when the primary button is pressed. The dialog closes
 * through onCancel once the Space auth state becomes null after a login was started.
 */
package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.space
import compose.components.decorations.FastFadeInOut
import jewel.Input
import jewel.unit
import kotlinx.coroutines.launch

/**
 * The onSignIn and onSignUp callbacks receive the dialog's FusEnums.UIGenerator, so the caller
 * learns which UI element triggered the action.
 */
@Composable
fun SignInToSpaceDialog(
    onSignIn: (FusEnums.UIGenerator) -> Unit,
    onSignUp: (FusEnums.UIGenerator) -> Unit,
    onCancel: () -> Unit,
) {
    val serviceManager = LocalServiceManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current
    val urlState = remember { mutableStateOf("") }
    // This flag disables the primary button, so a second sign-in cannot be launched while one is
    // running.
    val isSigningInState = remember { mutableStateOf(false) }
    val isLoginStarted = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // The current account list is passed to the sign-in coroutine as a State, so the coroutine
    // reads its latest value rather than a snapshot.
    val loggedAccounts = serviceManager.space.serviceInstances.collectAsState()

    Dialog(
        primaryButton = i18n.tr("Sign in…"),
        onPrimaryAction = { eventGenerator ->
            serviceManager.launch {
                // The coroutine runs in serviceManager's scope rather than the composition's, so
                // leaving the dialog does not cancel it. The returned lambda is invoked with that
                // CoroutineScope.
                SignInCoroutine(
                    i18n,
                    loggedAccounts,
                    serviceManager,
                    onSignIn,
                    eventGenerator,
                    isSigningInState,
                    errorMessageState,
                    urlState,
                    isLoginStarted
                )(this)
            }
        },
        enabled = !isSigningInState.value,

        title = i18n.tr("Sign In to Space"),
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = remember(onCancel) { { _: FusEnums.UIGenerator -> onCancel() } },

        footerContent = {
            TaggedText(
                i18n.tr("Don't have an account? [url]https://jb.gg/toolbox-app-space-signup|Sign up[/url]"),
                onLinkClick = OpenSignUpUrl(osIntegration, onSignUp)
            )
        },

        content = {
            val focusRequester = remember { FocusRequester() }

            val accountManager = LocalAccountManager.current
            val authState by accountManager.space.authState.collectAsState()
            // Dismiss the dialog when the auth state is cleared after a login was started
            if (authState == null && isLoginStarted.value) {
                onCancel()
            }

            Column {

                // The status views overlap at the top-left, so a fade-out and a fade-in share the
                // same spot.
                Box(contentAlignment = Alignment.TopStart) {
                    FastFadeInOut(isSigningInState.value) {
                        SigningInLoader(i18n)(this)
                    }

                    FastFadeInOut(errorMessageState.value != null) {
                        ErrorMessageText(errorMessageState, i18n)(this)
                    }

                    // The label is shown only when nothing is loading and there is no error, so it
                    // never overlaps the other two.
                    FastFadeInOut(!isSigningInState.value && errorMessageState.value == null) {
                        OrganizationUrlLabel(i18n)(this)
                    }
                }

                Spacer(Modifier.height(0.75.unit))

                Input(
                    urlState.value,
                    Modifier
                        .focusRequester(focusRequester),
                    onValueChange = remember(errorMessageState, urlState) {
                        // Both keys are remembered state objects that keep their identity, so the
                        // handler is built only once.
                        UrlChangeHandler(errorMessageState, urlState)
                    },
                    placeholder = "company.jetbrains.space",
                    isError = errorMessageState.value != null
                )
            }

            LaunchedEffect(Unit) {
                // The Unit key runs this once, on first composition, after the focus requester has
                // been attached to the input.
                RequestFocusCoroutine(focusRequester)(this)
            }
        }
    )
}
