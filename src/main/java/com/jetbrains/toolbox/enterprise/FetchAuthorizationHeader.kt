/*
 * Gets an enterprise account's token from its provider and returns the token's authorization
 * header string.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

suspend fun fetchAuthorizationHeader(
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseAccount: ToolboxEnterpriseAccount
): String {
    // Only the account's id reaches the provider's token lookup.
    val token = enterpriseAccountProvider.getToken(enterpriseAccount.id)
    return token.authorizationHeader
}
