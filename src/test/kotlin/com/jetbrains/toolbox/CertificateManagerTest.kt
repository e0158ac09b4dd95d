/*
 * Exercises the trust flow for an unknown server certificate: failed checks raise prompts on the
 * UI event stream, accepting one permanently makes the manager trust it, and a new manager over
 * the same settings and file trusts it too.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import java.security.cert.CertificateException
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import okhttp3.tls.HeldCertificate

class CertificateManagerTest {
    /**
     * Minimal settings: a SupervisorJob context, an empty proxy password and default SelfSettings.
     */
    private val settings = object : SettingsManager {
        override val coroutineContext: CoroutineContext = SupervisorJob()
        override var proxyPassword = ""
        override val settings = MutableStateFlow(SelfSettings())
    }

    @Test
    fun `an untrusted server certificate is asked about each time while undecided, trusted once accepted, and on later runs`() = runBlocking {
        val ui = UIGlobalState()
        // Deleted at once so the manager starts with no imported certificates, while the path
        // stays reserved and is removed on exit.
        val imported = File.createTempFile("certificates", ".pem").apply { delete(); deleteOnExit() }
        val manager = CertificateManagerImpl(settings, ui, imported)
        val server = HeldCertificate.Builder().commonName("server.test").build().certificate
        val prompts = mutableListOf<CertificateTrustRequest>()
        // UNDISPATCHED starts collecting before the first check runs.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) {
            ui.events.collect { if (it is UIEvent.UntrustedCertificatePrompt) prompts += it.ctr }
        }
        repeat(2) {
            assertFailsWith<CertificateException> { manager.currentContext()!!.trustManager.checkServerTrusted(arrayOf(server), "ECDHE_ECDSA") }
        }
        // Both checks must prompt; the single distinct id below shows the second failure reuses
        // the first request.
        withTimeout(5000) { while (prompts.size < 2) yield() }
        assertEquals(1, prompts.map { it.id }.distinct().size)

        manager.acceptCertificate(prompts.first().id, permanently = true)
        manager.currentContext()!!.trustManager.checkServerTrusted(arrayOf(server), "ECDHE_ECDSA")
        // A fresh manager on the same settings and file also trusts the server, so the acceptance
        // outlives the first instance.
        CertificateManagerImpl(settings, UIGlobalState(), imported).currentContext()!!.trustManager.checkServerTrusted(arrayOf(server), "ECDHE_ECDSA")
        // Without this, runBlocking would wait forever on the endless collect.
        collector.cancel()
    }
}
