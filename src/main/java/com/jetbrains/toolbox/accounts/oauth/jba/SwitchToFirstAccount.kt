/*
 * Clears the stored IntelliJ user id and switches to the first listed account, if one exists.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

internal suspend fun JetBrainsAccountProviderImpl.switchToFirstAccount() {
  // Read before removing the IntelliJ user id so the switch uses the account listed first at
  // entry.
  val currentAccount = accounts.value.firstOrNull()
  intellijPreferenceManager.removeIntelliJUserId()
  // With no accounts, only the IntelliJ user id is removed.
  if (currentAccount != null) {
    switchAccount(currentAccount.id)
  }
}
