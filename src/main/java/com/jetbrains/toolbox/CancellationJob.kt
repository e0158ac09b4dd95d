package com.jetbrains.toolbox

import okhttp3.Call

/**
 * Cancels the OkHttp `call` once the progress is cancelled.
 * @see ActionProgress.onCanceled
 */
suspend fun ActionProgress.watchCancellation(call: Call) {
    // Cancelling the call makes a pending await on it fail.
    onCanceled {
        call.cancel()
    }
}
