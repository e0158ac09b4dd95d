/*
 * A provider extension that forwards the account to updateOrganizationIfRequired.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.accounts.SpaceAccount

suspend fun SpaceAccountProviderImpl.updateOrganizationDetailsBlock(account: SpaceAccount) {
    updateOrganizationIfRequired(account)
}
