package compose.views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

/**
 * Body of the coroutine launched by the enterprise authentication warning:
 * starts the login flow for the given machine config.
 */
internal fun enterpriseAuthenticationWarningLogin(
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    actualConfig: TbeMachineConfig,
) {
    // Only this machine config is passed to the provider, so the login flow targets whatever
    // config the warning was built with.
    enterpriseAccountProvider.initiateLogin(actualConfig)
}
