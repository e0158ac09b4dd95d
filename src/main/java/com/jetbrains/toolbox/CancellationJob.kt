package com.jetbrains.toolbox

import okhttp3.Call

/**
 * Cancels the OkHttp `call` once the progress is cancelled.
 * @see ActionProgress.onCanceled
 */
private suspend fun cancellationJob(progress: ActionProgress, call: Call) {
    // Cancelling the call makes a pending await on it fail.
    progress.onCanceled {
        call.cancel()
    }
}
