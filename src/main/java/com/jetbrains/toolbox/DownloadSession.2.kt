/*
 * Turns OkHttp's callback-based calls into suspending coroutine calls, and reads the
 * DownloadSession and its HTTP client from the coroutine context. Callers must run in a context
 * that holds a DownloadSession element, or the accessors throw.
 */
package com.jetbrains.toolbox

import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The call resumes with the response for every HTTP status, so callers must check the
            // status code themselves.
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            // Don't resume with an exception if the continuation was already cancelled
            if (!continuation.isCancelled) {
                continuation.resumeWithException(e)
            }
        }
    })

    // Cancelling the coroutine also cancels the enqueued HTTP call, and any exception thrown by
    // cancel is swallowed.
    continuation.invokeOnCancellation {
        try {
            cancel()
        } catch (_: Exception) {
        }
    }
}

internal val CoroutineContext.session: DownloadSession
    get() = get(DownloadSession.Key)
        ?: error("No DownloadSession in context")

internal val CoroutineContext.httpClient: OkHttpClient
    get() = session.httpClient
