/*
 * Tests two entry points. The first is links, which are dispatched by host to a handler that turns
 * internal mode on and off and shows a message each time, with every handled link logged to
 * statistics as its host and whether it succeeded. The second is the command-line parser, which
 * reads switches and their values.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.toolbox.accounts.testStatistics
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import name.kropp.kotlinx.gettext.I18n
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LinksAndCommandLineTest {
    @Test
    fun internalModeLinksTurnTheModeOnAndOffAndAreDispatchedByHost() = runBlocking {
        // Starts from default settings. The handler writes internal.enabled into this flow, and
        // the assertions read it back from there.
        val settings = object : SettingsManager {
            override val coroutineContext: CoroutineContext = SupervisorJob()
            override var proxyPassword = ""
            override val settings = MutableStateFlow(SelfSettings())
        }
        // Every info and error message, in the order shown.
        val shown = mutableListOf<String>()
        val notifications = object : Notifications {
            override suspend fun showInfoMessage(message: String) { shown += message }
            override suspend fun showErrorMessage(message: String) { shown += message }
            override fun setUpdatesCount(count: Long) {}
        }
        // Every call returns its first argument, so the messages are their untranslated source
        // strings.
        val i18n = Proxy.newProxyInstance(I18n::class.java.classLoader, arrayOf(I18n::class.java)) { _, _, args -> args[0] } as I18n
        val dir = Files.createTempDirectory("statistics").toFile()
        // Statistics write events.log into a fresh temp directory, which the end of the test reads
        // back.
        val links = JetBrainsProtocolHandler(listOf(InternalModeProtocolHandler(settings, notifications, i18n)), testStatistics(dir))

        links.handle("jetbrains://toolbox/internal/enable")
        assertTrue(settings.settings.value.internal.enabled)
        links.handle("jetbrains://toolbox/internal/disable")
        assertFalse(settings.settings.value.internal.enabled)
        assertEquals(listOf("Internal mode enabled", "Internal mode disabled"), shown)

        // No handler serves this host. Handling it does not throw, and it is logged with the host
        // "unknown" and as unsuccessful.
        links.handle("jetbrains://nothing/here")
        val logged = File(dir, "events.log").readLines().map { line ->
            Json.decodeFromString(LogEvent.serializer(), line).event.data.mapValues { (it.value as JsonPrimitive).content }
        }
        // Two successful internal-mode links are logged, followed by the failed unknown one.
        assertEquals(List(2) { mapOf("host" to "toolbox", "successful" to "true") } + mapOf("host" to "unknown", "successful" to "false"), logged)
    }

    @Test
    fun switchesAndTheirValuesAreRead() {
        // A sign-in request needs all three values: the token, the callback and the callback
        // token.
        val auth = CommandLine(arrayOf("--install-target", "/opt/tb", "--wait-for-pid", "42",
            "--enterprise-auth-token", "t", "--enterprise-auth-callback", "cb", "--enterprise-auth-callback-token", "ct"))
        assertEquals("/opt/tb", auth.getInstallTarget())
        assertEquals(42L, auth.getWaitForPid())
        // No minimize switch is given. The complete sign-in request alone makes isMinimize true.
        assertTrue(auth.isMinimize(), "an enterprise sign-in request starts minimized")
        val plain = CommandLine(arrayOf("--debug", "--enterprise-auth-token", "t"))
        assertTrue(plain.isDebug())
        // A token without the callback values yields no request, so the start is not minimized
        // either.
        assertNull(plain.enterpriseAuthRequest, "an incomplete sign-in request is none")
        assertFalse(plain.isMinimize())
    }
}
