/*
 * Reacts to a new list of Space accounts. If the source reports a change, it stores the list as
 * the source's previous accounts, logs the count and emits an update request with the
 * SPACE_ACCOUNTS_CHANGED reason. Otherwise it returns without doing anything.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import org.tinylog.kotlin.Logger

internal class SpaceAccountsChangeHandler(private val source: SpaceProjectSource) : suspend (List<SpaceAccount>) -> Unit {

  override suspend fun invoke(newAccounts: List<SpaceAccount>) {
    if (!source.isChanged(newAccounts)) return
    source.previousAccounts = newAccounts
    Logger.info("Updating space projects, accounts were changed, number of accounts: ${newAccounts.size}")
    source.updateRequest.emit(ProjectSourceUpdateReason.SPACE_ACCOUNTS_CHANGED)
  }
}
