/*
 * Callable that cancels the provider's login, then runs onLoginCancel only when one was given.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

internal class AuthenticatingCardCancelLogin(
  private val jba: JetBrainsAccountProvider,
  private val onLoginCancel: (() -> Unit)?
) : () -> Unit {
  override fun invoke() {
    jba.cancelLogin()
    onLoginCancel?.invoke()
  }
}
