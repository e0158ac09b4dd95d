/*
 * Exposes the provider's active enterprise account to suspending callers.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.util.firstNotNull

/**
 * The account comes from firstNotNull on activeAccount, and the non-null return type means callers
 * never get null.
 */
suspend fun awaitActiveAccount(
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider
): ToolboxEnterpriseAccount = enterpriseAccountProvider.activeAccount.firstNotNull()
