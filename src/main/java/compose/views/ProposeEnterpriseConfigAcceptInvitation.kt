/*
 * Runs a suspending sequence that switches to a suggested enterprise configuration: it logs out
 * any active account, accepts the configuration, marks the invitation done, then starts a login.
 */
package compose.views

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import kotlinx.coroutines.CoroutineScope

class ProposeEnterpriseConfigAcceptInvitation(
  private val activeAccount: ToolboxEnterpriseAccount?,
  private val enterprise: ToolboxEnterpriseAccountProvider,
  private val configManager: EnterpriseConfigManager,
  private val machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
  private val invitationManager: EnterpriseInvitationManager
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // This only runs when an account is active. With a null account the logout is skipped and the
    // sequence still continues.
    activeAccount?.let { enterprise.logout(it.id) }
    configManager.acceptConfigFromLink(machineConfig)
    invitationManager.done()
    // Login starts last, with the config from the suggestion accepted above.
    enterprise.initiateLogin(machineConfig.config)
  }
}
