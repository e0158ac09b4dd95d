/*
 * Builds one OkHttp client from the current settings (proxy, custom certificates, timeout, disk
 * cache, verbose logging) and uses it to send form posts, JSON posts and GET requests. Each call
 * returns a DownloadResult paired with the body bytes. It turns failures into a Failed or mapped
 * result with an empty array instead of throwing, and only coroutine cancellation propagates.
 * Settings are read once, while the client is built, so later changes to proxy, timeout or logging
 * do not reach an existing instance.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.ProxyType.AUTOMATIC
import com.jetbrains.toolbox.datamodel.ProxyType.DISABLED
import com.jetbrains.toolbox.datamodel.ProxyType.HTTP
import com.jetbrains.toolbox.datamodel.ProxyType.SOCKS
import com.jetbrains.toolbox.datamodel.ProxyType.SYSTEM
import com.jetbrains.toolbox.i18n.trl
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.tinylog.kotlin.Logger

/**
 * Extends AbstractCoroutineContextElement under the DownloadSession key, so the session can be
 * placed in a coroutine context and looked up there by that key.
 */
internal class DownloadSessionImpl(
    private val settingsManager: SettingsManager,
    certificateContext: CertificateManagerContext?,
    private val uiGlobalState: UIGlobalState,
    downloadCacheLocation: File?
) : DownloadSession, AbstractCoroutineContextElement(DownloadSession) {
    /**
     * The proxy is applied right after the dispatcher is set and before certificates, all in one
     * builder chain, so the client is fully configured before first use and is never rebuilt.
     */
    override val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .protocols(listOf(Protocol.HTTP_1_1))
        .let { setupProxy(it.dispatcher(Dispatcher(executorService))) }
        .retryOnConnectionFailure(true).let { setupTrustedCertificates(it, certificateContext) }
        .apply {
            // Only timeouts longer than 10 seconds are applied, and they replace both read and
            // connect timeouts; for example 30000 ms sets both to 30 s, while 5000 ms leaves
            // OkHttp's own defaults in place.
            settingsManager.settings.value.network.connectTimeout
                .toDuration(DurationUnit.MILLISECONDS)
                .takeIf { it > 10.toDuration(DurationUnit.SECONDS) }
                ?.also {
                    readTimeout(it.toJavaDuration())
                    connectTimeout(it.toJavaDuration())
                }
            // The response cache is created only when a directory is given, with a size limit of
            // 100000000 bytes.
            downloadCacheLocation?.let { cacheDir ->
                cache(
                    Cache(
                        cacheDir,
                        100000000
                    )
                )
            }
            // The application interceptor logs each call once, while the network interceptor logs
            // every request actually sent, so redirects and retries show up only in the "network:"
            // lines.
            if (settingsManager.settings.value.internal.verboseHttpLoggingEnabled) {
                addInterceptor(
                    HttpLoggingInterceptor { Logger.debug("    app: $it") }
                        .setLevel(HttpLoggingInterceptor.Level.BASIC)
                )
                addNetworkInterceptor(
                    HttpLoggingInterceptor { Logger.debug("network: $it") }
                        .setLevel(HttpLoggingInterceptor.Level.BASIC)
                )
            }
        }
        .build()

    /**
     * Each map entry becomes one url-encoded form field, and an empty map sends an empty form
     * body.
     */
    override suspend fun post(
        url: String,
        query: Map<String, String>,
        authorization: String?
    ): Pair<DownloadResult, ByteArray> {
        val formBodyBuilder = FormBody.Builder()
        query.forEach { (key, value) ->
            formBodyBuilder.add(key, value)
        }
        val formBody = formBodyBuilder.build()
        val request =
            createNewRequest(
                url = url,
                authorization = authorization
            ).post(formBody)
        return makeCall(request, url)
    }

    /**
     * Sending and reading are guarded separately, so a failure in either phase still yields a
     * pair, with an empty array as its bytes.
     */
    private suspend fun makeCall(
        request: Request.Builder,
        url: String,
    ): Pair<DownloadResult, ByteArray> {
        val emptyArray = ByteArray(0)

        // Transport IOExceptions are mapped with the URL for context; a cancellation is passed on,
        // and any other throwable becomes a generic failure with its message.
        val response = try {
            httpClient.newCall(request.build()).await()
        } catch (t: IOException) {
            return Pair(t.toDownloadResult(url), emptyArray)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            return Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyArray)
        }

        // use closes the response even if reading fails, and the result comes from the status, so
        // a non-success status still returns whatever body was read.
        return try {
            response.use { res ->
                Pair(
                    res.toDownloadResult(),
                    res.readBody() ?: emptyArray
                )
            }
        } catch (t: Throwable) {
            Logger.info(t, "Error reading $url. ${t.message}")
            Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyArray)
        }
    }

    /**
     * Sends the object's JSON text with an application/json content type and no authorization
     * header.
     */
    override suspend fun post(
        url: String,
        json: JsonObject
    ): Pair<DownloadResult, ByteArray> =
        makeCall(
            createNewRequest(url, null).post(
                json.toString()
                    .toRequestBody("application/json".toMediaType())
            ), url
        )


    /**
     * Requests [url] asynchronously, and provides the downloaded data if it completed successfully.
     */
    override suspend fun getAsync(
        url: String,
        timeout: Long,
        progress: ActionProgress?,
        authorization: String?,
        suppressAuthorizationError: Boolean,
    ): Pair<DownloadResult, ByteArray> {

        // The request is a plain GET built with the optional authorization value.
        val request = createNewRequest(
            url,
            authorization
        )
            .get()
            .build()

        val emptyArray = ByteArray(0)
        // This maps errors the same way as makeCall, except that unexpected throwables are also
        // logged before becoming a Failed result.
        val response = try {
            httpClient.newCall(request).await()
        } catch (t: IOException) {
            return Pair(t.toDownloadResult(url), emptyArray)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Logger.info(t, "Error requesting $url. ${t.message}")
            return Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyArray)
        }

        return try {
            response.use { res ->
                if (res.code == HttpURLConnection.HTTP_FORBIDDEN) {
                    // On 403 the body is read as text and used as the user-facing message, and no
                    // bytes are returned.
                    val message = res.body?.use { it.string() }
                    if (suppressAuthorizationError) {
                        Logger.info("Suppressed authorization error: $message")
                    } else {
                        // The server message goes through trl; if there is no body, the generic
                        // "Authorization required" text is shown instead.
                        progress?.error(message?.let { trl(it) } ?: trl("Authorization required"))
                    }

                    // This return leaves getAsync from inside the inline use block, and the
                    // response is still closed on the way out.
                    return Pair(res.toDownloadResult(), emptyArray)
                }
                // Any other status, including errors other than 403, has its full body read, and a
                // missing body becomes an empty array.
                val byteArray = res.body?.use { body -> body.byteStream().use { it.readBytes() } }
                Pair(res.toDownloadResult(), byteArray ?: emptyArray)
            }
        } catch (t: Throwable) {
            Logger.info(t, "Error reading $url. ${t.message}")
            Pair(DownloadResult.Failed(t.message ?: "Unknown error"), emptyArray)
        }
    }

    /**
     * Any read failure is logged with the request URL and turns into null, which callers replace
     * with an empty array.
     */
    private fun Response.readBody(): ByteArray? = runCatching {
        body?.use { it.bytes() }
    }.getOrElse {
        Logger.error(it, "Failed to read response from ${request.url}")
        null
    }

    /**
     * Uses the proxy settings as they are when the client is built.
     */
    private fun setupProxy(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return setupProxy(builder, settingsManager.settings.value.proxy)
    }

    /**
     * No proxy is set unless proxying is enabled and the type is not DISABLED. Any exception while
     * evaluating the proxy is logged, and the builder is returned for a direct connection.
     */
    fun setupProxy(
        builder: OkHttpClient.Builder,
        proxySettings: ProxySettings
    ): OkHttpClient.Builder {
        return if (proxySettings.enabled && proxySettings.type != DISABLED) {
            try {
                when (proxySettings.type) {
                    SYSTEM, AUTOMATIC -> {
                        // SYSTEM looks up the proxy through ProxySearch with strategies chosen for
                        // the OS, while AUTOMATIC builds a PAC-based selector from
                        // configurationUrl.
                        val proxySelector = when (proxySettings.type) {
                            SYSTEM -> {
                                val proxySearch = ProxySearch().apply {
                                    // Strategies are added in the order listed for Linux and
                                    // Windows, and any other OS uses only the library's OS
                                    // default.
                                    when {
                                        OS.isLinux -> {
                                            addStrategy(ProxySearch.Strategy.GNOME)
                                            addStrategy(ProxySearch.Strategy.KDE)
                                            addStrategy(ProxySearch.Strategy.ENV_VAR)
                                            addStrategy(ProxySearch.Strategy.FIREFOX)
                                        }

                                        OS.isWindows -> {
                                            addStrategy(ProxySearch.Strategy.WIN)
                                            addStrategy(ProxySearch.Strategy.FIREFOX)
                                            addStrategy(ProxySearch.Strategy.JAVA)
                                        }

                                        else -> {
                                            addStrategy(ProxySearch.Strategy.OS_DEFAULT)
                                        }
                                    }
                                }
                                proxySearch.proxySelector
                            }

                            else ->
                                ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
                        }
                        // A null selector returns the builder at once, so no proxy and no proxy
                        // authenticator are installed.
                        proxySelector?.also {
                            builder.proxySelector(it)
                        } ?: /* Use no proxy if none is available */ return builder
                    }

                    else -> {
                        // A fixed proxy at host:port. toJavaType throws for any type other than
                        // DISABLED, HTTP or SOCKS, and that exception is caught below.
                        builder.proxy(
                            Proxy(
                                proxySettings.type.toJavaType(),
                                InetSocketAddress(proxySettings.host, proxySettings.port)
                            )
                        )
                    }
                }
                // The authenticator is installed for both selector and fixed proxies. It signals
                // missing credentials through a non-suspending tryEmit, so it can be called from
                // OkHttp's threads.
                builder.proxyAuthenticator(
                    ProxyAuthenticator(
                        settingsManager
                    ) { uiGlobalState.events.tryEmit(UIEvent.ProxyCredentialsRequired(it)) }
                )
            } catch (throwable: Throwable) {
                Logger.info(throwable, "Failed to evaluate proxy")
                builder
            }
        } else {
            builder
        }
    }

    /**
     * Custom trust is added only when a context is given. A failure is logged and the builder is
     * returned unchanged, keeping the default trust.
     */
    private fun setupTrustedCertificates(
        builder: OkHttpClient.Builder,
        context: CertificateManagerContext?
    ): OkHttpClient.Builder {
        runCatching {
            context?.let { builder.sslSocketFactory(it.socketFactory, it.trustManager) }
        }.onFailure {
            Logger.error(it, "Failed to add trusted certificates")
        }
        return builder
    }

    /**
     * DISABLED maps to DIRECT and HTTP and SOCKS map directly, and every other type throws
     * IllegalStateException.
     */
    private fun ProxyType.toJavaType() = when (this) {
        DISABLED -> Proxy.Type.DIRECT
        HTTP -> Proxy.Type.HTTP
        SOCKS -> Proxy.Type.SOCKS
        else -> throw IllegalStateException("Unsupported")
    }

}
