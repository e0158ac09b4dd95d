/*
 * Provides shared HTTP plumbing: a connection pool, a cached thread pool and a request builder
 * that sets the user agent and an optional authorization header. It also maps HTTP responses and
 * I/O exceptions to DownloadResult. Throttling (429) and 5xx server errors become NotConnected
 * instead of Failed, so they read as connectivity problems rather than hard failures.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Keeps at most two idle connections, each for up to one minute.
 */
internal val connectionPool = ConnectionPool(
    maxIdleConnections = 2,
    /* keepAliveDuration = */ 1,
    /* timeUnit = */ TimeUnit.MINUTES
)

internal val executorService: ExecutorService = Executors.newCachedThreadPool()

internal fun createNewRequest(url: String, authorization: String?): Request.Builder {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", Build.userAgent)

    if (authorization != null) request.addHeader("Authorization", authorization)
    return request
}

/**
 * The size comes from the argument, then from Content-Length, then 0. For example, with no
 * argument a header of "1024" gives 1024, and a missing or non-numeric header gives 0.
 */
internal fun Response.toDownloadResult(size: Long? = null): DownloadResult = when (code) {
    in 200..299 -> DownloadResult.Downloaded(
        null,
        header("Last-Modified"),
        header("ETag"),
        null,
        header("Content-Type"),
        size ?: header("Content-Length")?.toLongOrNull() ?: 0,
    )
    304 -> DownloadResult.NotModified
    400 -> {
        Logger.debug("Bad Request: ${request.url} Headers:")
        Logger.debug(request.headers.toString())
        DownloadResult.Failed("Bad Request")
    }
    401 -> DownloadResult.Failed("Authorization required")
    403 -> DownloadResult.Failed("Forbidden")
    404 -> DownloadResult.Failed("${request.url} not found")
    416 -> DownloadResult.Failed("Range error")
    429 -> DownloadResult.NotConnected("Request throttled")
    in 500..599 -> DownloadResult.NotConnected("Server error")
    else -> DownloadResult.Failed("Unexpected HTTP status code $code")
}

/**
 * Connect, DNS and timeout failures name the url in the message; other failures use the exception
 * message.
 */
internal fun IOException.toDownloadResult(url: String) = DownloadResult.NotConnected(
    when (this) {
        is ConnectException -> "Connection to $url failed: $message"
        is UnknownHostException -> "Host $url not found: $message"
        is SocketTimeoutException -> "Connection to $url timed out: $message"
        else -> message ?: "Unknown IO error $this"
    }
)
