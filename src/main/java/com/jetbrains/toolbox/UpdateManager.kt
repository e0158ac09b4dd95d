/*
 * A coroutine scope that exposes update status as a StateFlow and can run an update.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface UpdateManager : CoroutineScope {
  fun hasUpdate(): Boolean

  val status: StateFlow<UpdateInfo>

  suspend fun update(force: Boolean)
}
