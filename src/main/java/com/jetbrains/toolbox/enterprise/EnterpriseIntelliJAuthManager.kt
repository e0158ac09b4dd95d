/*
 * Answers an enterprise authorization request from a locally running IDE. It matches the request's
 * token and callback URL against the parsed addresses of installed IDEs, then requires an
 * enterprise config and a signed-in enterprise account. Finally it posts a JSON body with the
 * callback token, server URL and authorization header to the callback URL within a download
 * session. Each refusal is logged as a warning, and the command returns without sending anything.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.httpClient
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.manager.DownloadManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Answers an IDE that asks, through the command line, for the Toolbox Enterprise authorization: the
 * IDE proves itself with the notification token that Toolbox wrote into its VM options, and gets the
 * header posted to its own local callback.
 */
class EnterpriseIntelliJAuthManager(
    private val localApplications: LocalApplications,
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val downloadManager: DownloadManager,
    private val addressParser: IntellijAddressParser,
) {
    suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        // An IDE matches only if its parsed address carries the same token and the callback URL
        // lies under its base URL. The added slash matters: without it, a base ending in :80 would
        // also accept a callback on :8080.
        val ide = localApplications.localItems.value
            .mapNotNull { addressParser.parseIntelliJLocalAddress(it) }
            .firstOrNull { it.token == request.token && request.callbackUrl.startsWith(it.baseUrl + "/") }
        if (ide == null) {
            Logger.warn("Enterprise authorization asked by an unknown IDE, ignored")
            return
        }
        // Returning Logger.warn compiles because warn returns Unit, the same as this function.
        val config = enterpriseConfigManager.solidConfig.value ?: return Logger.warn("No enterprise config, authorization not sent")
        val provider = accountManager.enterprise
        val account = provider.activeAccount.value ?: return Logger.warn("Not logged in to Toolbox Enterprise, authorization not sent")

        // The HTTP client is read from the coroutine context below, so the request has to run
        // inside the session created here.
        withContext(downloadManager.createSession()) {
            val body = buildJsonObject {
                put("token", request.callbackToken)
                put("serverUrl", config.tbeServerUrl)
                // Runs before the try block, so a failure here propagates to the caller instead of
                // being logged.
                put("authorization", fetchAuthorizationHeader(provider, account))
            }
            // Targets the callback URL the IDE supplied, which has already passed the base-URL
            // check above.
            val call = Request.Builder().url(request.callbackUrl)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                // use closes the response; only the status code is logged and the body is never
                // read.
                coroutineContext.httpClient.newCall(call).await().use {
                    Logger.info("Enterprise authorization sent to ${ide.baseUrl}: ${it.code}")
                }
            } catch (e: Exception) {
                // Delivery errors are logged and swallowed, so they don't reach the caller.
                Logger.warn("Couldn't send the enterprise authorization to ${ide.baseUrl}: ${e.message}")
            }
        }
    }
}
