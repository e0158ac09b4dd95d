/*
 * Click handler for logging in: it launches a coroutine on the account provider, and the coroutine
 * records a LOGIN statistics event and then starts the login flow, so invoke returns before either
 * step runs.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch

@Suppress("ktlint:standard:function-naming")
internal class LoginAction(
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
) : Function0<Unit> {
    override fun invoke() {
        // launch from kotlinx.coroutines uses the provider as the coroutine scope, so logging and
        // login share that scope's lifetime.
        this.jba.launch {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE,
            )
            this@LoginAction.jba.initiateLogin()
        }
    }
}
