/*
 * Enterprise account provider, whose active account follows the server named by the machine
 * config.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.flow.StateFlow

interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount, OAuthSecureToken> {
    /**
     * The account of the server that the current machine config names.
     */
    val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

    /**
     * Throws the same two exceptions as the other providers.
     */
    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    override suspend fun getToken(accountId: String): OAuthSecureToken

    /**
     * Starts a login against the server that the config describes.
     */
    fun initiateLogin(config: TbeMachineConfig): String
}
