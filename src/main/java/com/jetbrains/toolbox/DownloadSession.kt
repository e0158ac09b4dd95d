package com.jetbrains.toolbox

import kotlin.Pair
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * Carried as a coroutine context element, so suspend code can find the session through the Key
 * companion without passing it explicitly.
 */
interface DownloadSession : CoroutineContext.Element {
    /**
     * Get the OkHttpClient instance used by this session.
     */
    val httpClient: OkHttpClient

    /**
     * Lookup key, used as coroutineContext[DownloadSession].
     */
    companion object Key : CoroutineContext.Key<DownloadSession>

    /**
     * Download content from url asynchronously.
     */
    suspend fun getAsync(
        url: String,
        timeout: Long,
        progress: ActionProgress? = null,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    /**
     * Sends a POST request with a form body to the given URL.
     * 
     * @param url The URL to send the request to
     * @param query The form fields (can be empty)
     * @param authorization Optional value of the Authorization header
     * @return A pair containing the download result and response body as byte array
     */
    suspend fun post(
        url: String,
        query: Map<String, String>,
        authorization: String?
    ): Pair<DownloadResult, ByteArray>
    
    /**
     * Sends a POST request with JSON body to the given URL.
     * 
     * @param url The URL to send the request to
     * @param body The request body as a JsonObject
     * @return A pair containing the download result and response body as byte array
     */
    suspend fun post(
        url: String,
        body: JsonObject
    ): Pair<DownloadResult, ByteArray>
}
