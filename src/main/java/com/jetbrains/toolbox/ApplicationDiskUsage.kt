/*
 * Exposes disk usage as a StateFlow, with suspend operations to clear the download cache and
 * remove leftover IDE directories, inside the implementer's own coroutine scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ApplicationDiskUsage: CoroutineScope {
  val diskUsage: StateFlow<DiskUsage>

  suspend fun clearDownloadCache()
  suspend fun removeLeftoverIDEDirs(itemsToRemove: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
