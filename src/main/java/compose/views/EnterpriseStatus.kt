/*
 * Reads only the states the caller passes in, so the line recomposes when the account or login
 * state changes.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

import name.kropp.kotlinx.gettext.I18n

/**
 * The organization line under the header: the company name, and the log-in warning while no
 * enterprise account is signed in, or its sign-in has expired, and no login is under way.
 */
@Composable
internal fun EnterpriseStatus(
  i18n: I18n,
  config: TbeMachineConfig,
  authState: State<String?>,
  activeAccount: State<ToolboxEnterpriseAccount?>,
  accountManager: AccountManager,
  enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) {
  Text(i18n.tr("Managed by {{companyName}}", "companyName" to config.companyName))
  // The ?.expired == true test treats a null account as not expired, and the first test covers
  // that case. For example, no account and no login under way shows the warning, an expired
  // account while authState is non-null does not, and a valid account never does.
  if ((activeAccount.value == null || activeAccount.value?.expired == true) && authState.value == null) {
    EnterpriseAuthenticationWarning(config)
  }
}
