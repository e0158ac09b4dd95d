/*
 * Callback that starts enterprise login without blocking the caller: invoke launches a coroutine
 * in the account manager's scope, which calls initiateLogin with the stored machine config.
 */
package compose.views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

import kotlinx.coroutines.launch

class InitiateLoginAction(
    private val accountManager: AccountManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig
) : () -> Unit {
    override fun invoke() {
        accountManager.launch {
            enterpriseAccountProvider.initiateLogin(actualConfig)
        }
    }
}
