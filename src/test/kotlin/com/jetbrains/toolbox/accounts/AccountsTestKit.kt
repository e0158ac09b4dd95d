/*
 * Shared doubles for the account tests. They include a reflective fake for any interface, an
 * in-memory keychain and settings manager, and a download manager whose sessions send plain OkHttp
 * requests but refuse any host other than 127.0.0.1. There is also a statistics manager that hands
 * out a real file logger, and a small JDK HTTP(S) server with per-path handlers. Tests wire
 * TestDownloadManager into the providers under test and point account URLs at TestServer.url, so
 * every request stays on this machine and is recorded in TestServer.requests.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.FileDownloaderImpl
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FileDownloader
import com.jetbrains.toolbox.manager.StatisticsManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import javax.net.ssl.SSLContext
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Interface doubles that answer every call with [answer] (Unit by default). */
inline fun <reified T> fake(crossinline answer: (method: String, args: Array<Any?>) -> Any? = { _, _ -> Unit }): T =
    java.lang.reflect.Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
        when (m.name) {
            "toString" -> "fake ${T::class.simpleName}"
            "hashCode" -> 0
            "equals" -> false
            else -> answer(m.name, args ?: emptyArray())
        }
    } as T

class MemoryKeychain : Keychain {
    /**
     * Keyed by service, then key, so the same key under two services makes two entries; public so
     * tests can seed or inspect it.
     */
    val entries = mutableMapOf<Pair<String, String>, String>()
    override val backend = "memory"
    override fun writeToKeychain(key: String, value: String, service: String) { entries[service to key] = value }
    override fun fetchFromKeychain(key: String, service: String): String? = entries[service to key]
}

class TestSettingsManager : SettingsManager {
    /**
     * EmptyCoroutineContext carries no job or dispatcher.
     */
    override val coroutineContext = EmptyCoroutineContext
    override var proxyPassword = ""
    /**
     * Starts from default SelfSettings; tests read and update it directly.
     */
    override val settings = MutableStateFlow(SelfSettings())
}

/** Plain OkHttp sessions to this machine: status 2xx is Downloaded, anything else Failed. */
class TestSession : DownloadSession, AbstractCoroutineContextElement(DownloadSession) {
    override val httpClient = OkHttpClient()
    private fun call(request: Request.Builder, authorization: String?): Pair<DownloadResult, ByteArray> {
        // The Authorization header is added only when a value is given.
        authorization?.let { request.header("Authorization", it) }
        // tests stay off the network
        require(request.build().url.host == "127.0.0.1") { "Test sessions reach only 127.0.0.1" }
        // use closes the response after its body is read. A successful status maps to Downloaded,
        // carrying only the content type with the other fields null and 0. Any other status maps
        // to Failed with the code as text. Either result is paired with the body bytes.
        return httpClient.newCall(request.build()).execute().use {
            (if (it.isSuccessful) DownloadResult.Downloaded(null, null, null, null, it.header("Content-Type"), 0) else DownloadResult.Failed("${it.code}")) to it.body!!.bytes()
        }
    }
    /**
     * Timeout, progress and the suppress flag are ignored; only the URL and authorization reach
     * the request.
     */
    override suspend fun getAsync(url: String, timeout: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean) =
        call(Request.Builder().url(url), authorization)
    /**
     * Form-encoded POST built from the query map.
     */
    override suspend fun post(url: String, query: Map<String, String>, authorization: String?) =
        call(Request.Builder().url(url).post(FormBody.Builder().apply { query.forEach { (k, v) -> add(k, v) } }.build()), authorization)
    /**
     * JSON POST, always sent without authorization.
     */
    override suspend fun post(url: String, body: JsonObject) =
        call(Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())), null)
}

class TestDownloadManager(private val dir: File) : DownloadManager {
    override val coroutineContext = EmptyCoroutineContext
    /**
     * Downloads go into the folder the test passed in.
     */
    override val downloadDirectory: File get() = dir
    override fun createSession(): DownloadSession = TestSession()
    override fun cleanupDownloadDirectory(force: Boolean) = Unit
    override val networkDownloadTimeout: Duration = 10.seconds
    /**
     * A real FileDownloaderImpl built on this manager.
     */
    override val fileDownloader: FileDownloader = FileDownloaderImpl(this)
}

fun testStatistics(dir: File): StatisticsManager {
    // Real logger that writes events.log in the given folder.
    val logger = FeatureUsageLogger(File(dir, "events.log"), "test", "1", "device")
    // getLogger returns that logger, and every other call returns Unit.
    return fake { name, _ -> if (name == "getLogger") logger else Unit }
}

/** A local HTTP(S) server on 127.0.0.1; each handler gets the request and returns status and body. */
class TestServer(routes: Map<String, (Request) -> Pair<Int, Any>>, ssl: SSLContext? = null) : AutoCloseable {
    /**
     * One received request; headers are keyed by lower-cased name and keep only their first value.
     */
    class Request(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: String) {
        /**
         * Parses a URL-encoded body: pairs are split on '&', each pair at its first '=', and both
         * parts are URL-decoded as UTF-8. Pieces without '=' are dropped, and a repeated key keeps
         * its last value. For example, a=1&b=x%3Dy&c gives a to 1 and b to x=y.
         */
        val form: Map<String, String> get() = body.split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
    }

    /**
     * Route path paired with each request, in arrival order; appends are synchronized on the list
     * because handlers run on server threads.
     */
    val requests = mutableListOf<Pair<String, Request>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back; given an SSLContext, it
     * serves HTTPS instead.
     */
    private val server = (if (ssl == null) HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        else HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }).apply {
        // Each route becomes a context, and the JDK server matches contexts by path prefix, so a
        // route also receives paths below it.
        routes.forEach { (path, handler) ->
            createContext(path) { ex: HttpExchange ->
                val request = Request(
                    ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery.orEmpty(),
                    ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                    ex.requestBody.readBytes().decodeToString(),
                )
                synchronized(requests) { requests += path to request }
                // A ByteArray body is sent as is; any other value is sent as the UTF-8 bytes of
                // its toString().
                val (code, body) = handler(request)
                val bytes = body as? ByteArray ?: body.toString().toByteArray()
                // Every response is labelled as JSON, whatever its body.
                ex.responseHeaders.add("Content-Type", "application/json")
                // A HEAD reply sends the length as a header and -1 as the length argument, which
                // tells the JDK server no body follows.
                if (ex.requestMethod == "HEAD") {
                    ex.responseHeaders.add("Content-Length", "${bytes.size}")
                    ex.sendResponseHeaders(code, -1)
                } else {
                    // Otherwise the exact byte count is declared, then the body is written and
                    // closed.
                    ex.sendResponseHeaders(code, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
            }
        }
        // The server starts during construction, so url is usable as soon as the object exists.
        start()
    }
    /**
     * The scheme depends on whether an SSLContext was given; the port is the one chosen at bind.
     */
    val url = "${if (ssl == null) "http" else "https"}://127.0.0.1:${server.address.port}"
    /**
     * stop(0) closes the server without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}

fun tempDir(): File = Files.createTempDirectory("accounts-test").toFile().apply { deleteOnExit() }
