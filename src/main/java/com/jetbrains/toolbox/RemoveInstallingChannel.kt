/*
 * Waits until an action's progress finishes, then drops the channel from the installing set, so it
 * stays marked as installing until then.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class RemoveInstallingChannel(
    private val progress: ActionProgress,
    private val localApplications: LocalApplications,
    private val channel: LocalChannel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        progress.awaitFinish()
        localApplications.myInstallingItems.update { it - channel }
    }
}
