/*
 * Adds Space login from an instance URL and suspending organization-details updates.
 */
package com.jetbrains.toolbox.accounts

interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
    fun initiateLogin(instanceUrl: String)
    suspend fun updateOrganizationDetails()
}
