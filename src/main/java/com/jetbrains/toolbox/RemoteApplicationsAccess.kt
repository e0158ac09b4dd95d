/*
 * Exposes the current remote feed as state, plus a suspending refresh.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface RemoteApplicationsAccess {

    val remoteFeed: StateFlow<RemoteFeed>

    suspend fun updateRemoteFeed()
}
