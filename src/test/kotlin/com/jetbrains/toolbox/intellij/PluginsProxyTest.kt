/*
 * Checks PluginsProxy forwarding. A request whose first path segment names a registered handler
 * goes to that handler's base URL with the token its supplier returns. The proxy answers 503 when
 * the supplier throws and 406 for an unknown prefix. The proxy reports the port it bound through
 * the callback, and the test builds its URLs from that port.
 */
package com.jetbrains.toolbox.intellij

import fi.iki.elonen.NanoHTTPD
import java.net.HttpURLConnection
import java.net.URL
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PluginsProxyTest {
    private val repository = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response =
            newFixedLengthResponse("${session.uri} ${session.headers["authorization"]}")
    }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }

    @AfterTest
    fun cleanup() = repository.stop()

    /**
     * Returns the status and, only for 200, the body text; the body is not read for other
     * statuses.
     */
    private fun get(url: String): Pair<Int, String?> = (URL(url).openConnection() as HttpURLConnection).run {
        responseCode to (if (responseCode == 200) inputStream.readBytes().decodeToString() else null)
    }

    @Test
    fun `an IDE's request goes to the repository with the account's token, others are refused`() {
        var boundPort = 0
        val proxy = PluginsProxy(null) { _, port -> boundPort = port }
        val base = "http://127.0.0.1:${repository.listeningPort}/repo"
        val plugins = proxy.resisterHandler("ST-ch-0-1.0", base) { "Bearer t0ken" }.makeRelativeUrl("plugins.xml")
        val failing = proxy.resisterHandler("ST-ch-1-1.0", base) { error("No active account") }.makeRelativeUrl("plugins.xml")

        assertEquals("http://127.0.0.1:$boundPort/ST-ch-0-1.0/plugins.xml", plugins)
        assertEquals(200 to "/repo/plugins.xml Bearer t0ken", get(plugins))
        assertEquals(503, get(failing).first)
        assertEquals(406, get("http://127.0.0.1:$boundPort/other/plugins.xml").first)
    }
}
