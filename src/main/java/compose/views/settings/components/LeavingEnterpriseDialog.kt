/*
 * Asks the user to confirm leaving the organization. On confirm, a coroutine launched on the
 * enterprise config manager logs out the given enterprise account, if there is one, and then
 * leaves the organization. Cancel passes straight to onDismissAction.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.Dialog
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

@Suppress("ktlint:standard:function-naming")
@Composable
fun LeavingEnterpriseDialog(primary: ToolboxEnterpriseAccount? = null, onDismissAction: (FusEnums.UIGenerator) -> Unit) {
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    Dialog(
        title = i18n.tr("Are you sure you want to leave the organization?"),
        primaryButton = i18n.tr("Leave"),
        onPrimaryAction = {
            enterpriseConfigManager.launch {
                try {
                    // With a null primary no account is logged out, but leaving still runs.
                    primary?.let { enterpriseAccountProvider.logout(it.id) }
                    // If logout throws, this call is skipped and the error is only logged.
                    enterpriseConfigManager.leaveOrganization()
                } catch (t: Throwable) {
                    Logger.error(t, "Cannot leave organization")
                } finally {
                    // This runs after success or failure, so the dialog always closes, passing
                    // along the UIGenerator that Dialog handed to onPrimaryAction.
                    onDismissAction(it)
                }
            }
        },
        text = i18n.tr("Leaving Organization"),
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = onDismissAction,
    )
}
