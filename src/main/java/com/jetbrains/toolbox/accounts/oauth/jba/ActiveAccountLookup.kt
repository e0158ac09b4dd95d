/*
 * Returns the first account whose id equals the activeAccountId setting, or null when the list is
 * empty or no id matches.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.activeAccountId
import com.jetbrains.toolbox.datamodel.SelfSettings

internal fun findActiveAccount(settings: SelfSettings, accounts: List<JetBrainsAccount>): JetBrainsAccount? =
  accounts.find { it.id == settings.activeAccountId }
