/*
 * Posts a notification as JSON to a local IDE's toolbox API and returns the HTTP response, or null
 * when the IDE does not answer. connect takes the base URL and token from the parsed address and
 * forms the endpoint as the base URL, then /api/toolbox/, then the path. buildCall creates the
 * request. Each call gets a fresh client, so notifications share no connection state.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.notification.toDebugMessage

import java.time.Duration
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.tinylog.kotlin.Logger

/**
 * Logic for sending notifications to a given IDE instance.
 */
public class IdeConnector {
  public suspend fun connect(local: LocalFeedItem, path: String, data: IntelliJApiNotification, address: IntellijAddressParser.IntelliJLocalAddressInfo): Response? {
    val server = address.baseUrl
    val token = address.token
    val debugItemDescription = local.toDebugMessage()

    return try {
      Logger.info("Notifying IDE $debugItemDescription running at $server: $path, $data")

      val call = buildCall("$server/api/toolbox/$path", data, token)

      call.await()
    } catch (e: Exception) {
      val message = "IDE $debugItemDescription has not responded on $server. ${e.message}"

      Logger.info { message }
      Logger.debug(e) { message }

      return null
    }
  }

  private fun buildCall(url: String, data: IntelliJApiNotification, token: String): Call {
    // Read timeout is twice the heartbeat, e.g. 5000 ms gives 10000 ms; connecting is capped at
    // one second, and a zero call timeout sets no overall limit.
    val httpClient = OkHttpClient.Builder()
      .readTimeout(data.heartbeatMillis * 2L, TimeUnit.MILLISECONDS)
      .connectTimeout(1L, TimeUnit.SECONDS)
      .callTimeout(Duration.ZERO)
      .protocols(listOf(Protocol.HTTP_1_1))
      .retryOnConnectionFailure(false)
      .build()

    val request = Request.Builder()
      .post(jsonxPrettyPrinted.encodeToString(IntelliJApiNotification.serializer(), data).toRequestBody("application/json".toMediaType()))
      .header("Authorization", "toolbox $token")
      .header("Connection", "close")
      .header("User-Agent", Build.userAgent)
      .header("Accept-Encoding", "identity")
      .url(url)
      .build()

    return httpClient.newCall(request)
  }
}
