/*
 * Checks NativeApi's handling of command-line arguments and second-instance messages. A protocol
 * handler accepts and records every URI, and showWindow counts its calls. A lone jetbrains URL is
 * handled asynchronously with its spaces percent-encoded and no window shown. A second start with
 * no arguments shows the window, while --minimize keeps it hidden.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.accounts.testStatistics
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*
import sun.misc.Unsafe

class NativeApiTest {
    private val handled = CopyOnWriteArrayList<URI>()
    private var shown = 0
    /**
     * allocateInstance creates the manager without running its constructor, so none of its
     * dependencies are needed.
     */
    private val api = NativeApi(
        shouldExit = false,
        // no enterprise sign-in request is made here, so the manager is never called
        enterpriseIntelliJAuthManager = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            .let { it.get(null) as Unsafe }.allocateInstance(EnterpriseIntelliJAuthManager::class.java) as EnterpriseIntelliJAuthManager,
        protocolHandler = JetBrainsProtocolHandler(listOf(object : ProtocolHandler {
            override fun canHandle(uri: URI) = true
            override suspend fun handle(uri: URI) {
                handled += uri
            }
        }), testStatistics(Files.createTempDirectory("statistics").toFile())),
        showWindow = { shown++ },
    )

    @Test
    fun `a jetbrains URL given alone is handled, with its spaces encoded`() {
        api.handleCommandLineArguments(arrayOf("jetbrains://idea/navigate/reference?project=my project"), fromSecondInstance = false)
        // Handling happens off the calling thread, so the test polls for up to a minute.
        val deadline = System.currentTimeMillis() + 60_000
        while (handled.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf("jetbrains://idea/navigate/reference?project=my%20project"), handled.map { it.toString() })
        assertEquals(0, shown)
    }

    @Test
    fun `a second start without URLs shows the window unless it asks to stay minimized`() {
        api.handleMessageFromSecondInstance(arrayOf())
        api.handleMessageFromSecondInstance(arrayOf("--minimize"))
        assertEquals(1, shown)
        assertTrue(handled.isEmpty())
    }
}
