/*
 * Wraps the start of an enterprise login as a suspend function that takes a coroutine scope, tied
 * to one account provider and one machine configuration.
 */
package compose.views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import kotlinx.coroutines.CoroutineScope

internal class EnterpriseLoginAction(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The caller's coroutine resumes only after initiateLogin returns.
        enterpriseAccountProvider.initiateLogin(actualConfig)
    }
}
