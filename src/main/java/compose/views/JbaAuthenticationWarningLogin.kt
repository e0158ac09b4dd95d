package compose.views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

/**
 * Body of the coroutine launched by the JetBrains Account authentication
 * warning: starts the login flow with default arguments.
 */
internal fun jbaAuthenticationWarningLogin(jba: JetBrainsAccountProvider) {
    // No arguments are passed, so the provider's default login parameters apply.
    jba.initiateLogin()
}
