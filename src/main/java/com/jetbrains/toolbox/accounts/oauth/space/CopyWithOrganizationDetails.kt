/*
 * Returns a copy of the Space account with the given organization details' name and logo icon
 * content.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.accounts.SpaceAccount

internal fun copyWithOrganizationDetails(account: SpaceAccount, current: OrganizationDetails) =
    account.copy(organizationName = current.name, organizationLogo = current.logoIconContent)
