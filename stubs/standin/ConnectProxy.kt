// Part of the stand-in servers (see StandIns.kt): an HTTP proxy, set in the program's proxy
// settings, that hands every connection to the stand-ins instead of the internet. A CONNECT tunnel
// (HTTPS) is joined to the stand-ins' TLS port; a plain request goes to their HTTP port.
package standin

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class ConnectProxy(port: Int, private val httpsPort: Int, private val httpPort: Int) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    fun start() = thread(isDaemon = true, name = "stand-in proxy") {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { runCatching { serve(client) }; client.close() }
        }
    }

    fun stop() = server.close()

    private fun serve(client: Socket) {
        val input = client.getInputStream()
        val head = readHead(input) ?: return
        val requestLine = head.substringBefore("\r\n")
        val (method, target) = requestLine.split(" ").let { it[0] to it[1] }
        Socket(InetAddress.getLoopbackAddress(), if (method == "CONNECT") httpsPort else httpPort).use { upstream ->
            if (method == "CONNECT") {
                client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            } else {
                // "GET http://host/path HTTP/1.1" is passed on as "GET /path HTTP/1.1"; only this
                // first request is rewritten, so the connection is closed after its answer
                val path = target.replace(Regex("^[a-z]+://[^/]+"), "").ifEmpty { "/" }
                upstream.getOutputStream().write((head.replaceFirst(target, path).removeSuffix("\r\n") + "Connection: close\r\n\r\n").toByteArray())
            }
            val back = thread(isDaemon = true) { pump(upstream.getInputStream(), client.getOutputStream()) }
            pump(input, upstream.getOutputStream())
            back.join()
        }
    }

    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            head.append(b.toChar())
        }
        return head.toString()
    }

    private fun pump(from: InputStream, to: OutputStream) {
        runCatching { from.copyTo(to, 16 * 1024) }
        runCatching { to.close() }
    }
}
