/*
 * Used as a no-argument function: it connects to the running Fleet's port on the loopback address,
 * writes one JSON open-URL request carrying the instance's secret, and closes the socket. The
 * result travels only through the shared flag, so the caller must read that flag after invoking
 * this.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fleet.OpenUrlRequest
import com.jetbrains.toolbox.fleet.ProcData
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

internal class SendUrlToRunningFleet(
    private val runningFleet: ProcData,
    private val shouldStartNewFleet: Ref.BooleanRef,
    private val uri: URI
) : () -> Unit {
    override fun invoke() {

        // Hand the URL over to the running Fleet; if that fails, a new instance has to be started
        try {
            // use closes the socket on both success and failure, and a refused connection throws
            // into the catch below.
            Socket("127.0.0.1", runningFleet.port).use { socket ->
                val outputStream = socket.getOutputStream()
                // The request pairs the URL with the running instance's secret, serialised as
                // JSON.
                Json.encodeToString(OpenUrlRequest(uri.toString(), runningFleet.secret))
                    .also {
                        Logger.info("Sending `$it` via socket: $socket")
                        // Bytes use the platform default charset rather than a fixed encoding.
                        outputStream.write(it.toByteArray(Charset.defaultCharset()))
                        // Flushed before use closes the socket.
                        outputStream.flush()
                    }
            }
        } catch (t: Throwable) {
            Logger.info(t) { "Failed to send request to running Fleet" }
            // Set only on failure: a successful send leaves the flag as the caller set it, and any
            // throwable, from connecting through writing, requests a new instance.
            shouldStartNewFleet.element = true
        }
    }
}
