/*
 * A no-argument click callback that starts an enterprise login without blocking, by launching the
 * suspend initiateLogin call as a new coroutine.
 */
package compose.views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.launch

internal class EnterpriseLoginClick(
    private val accountManager: AccountManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig,
) : Function0<Unit> {
    override fun invoke() {
        // Here accountManager is the CoroutineScope, so the login runs within that scope's
        // lifetime, and invoke returns before the login finishes.
        accountManager.launch {
            enterpriseAccountProvider.initiateLogin(actualConfig)
        }
    }
}
