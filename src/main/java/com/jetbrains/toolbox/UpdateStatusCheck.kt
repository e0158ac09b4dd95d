/*
 * Rechecks the update status whenever a remote feed arrives, without reading the feed.
 */
package com.jetbrains.toolbox

internal class UpdateStatusCheck(private val updateManager: UpdateManagerImpl):
  suspend (RemoteFeed) -> Unit {
  override suspend fun invoke(p1: RemoteFeed) {
    updateManager.checkUpdateStatus()
  }

}
