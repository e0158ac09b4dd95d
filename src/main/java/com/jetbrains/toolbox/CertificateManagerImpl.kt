/*
 * currentContext draws on three certificate sets. The first is the enterprise certificates from
 * the machine config, and the second is the ones the user accepted, loaded at construction from
 * the PEM file. The third is the system trust store. Pending certificates wait for a decision.
 * addPendingCertificate records a certificate under its SHA-256 id and raises a prompt.
 * acceptCertificate moves it into the accepted set and optionally appends it to the file. Both
 * acceptCertificate and addEnterpriseCertificates signal certificatesChanged, so collectors know
 * to ask for a new context. The mutable lists and the map are guarded by synchronized(this).
 */
package com.jetbrains.toolbox

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigCertificates
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.tinylog.kotlin.Logger

/**
 * Trusts the system's certificates, those of the enterprise configuration and those the user
 * accepted (the ones accepted permanently are imported into [importedCertificates], a PEM file,
 * and trusted on later runs). A server certificate outside of these is held as pending and the user
 * is asked about it.
 */
class CertificateManagerImpl(
  private val settingsManager: SettingsManager,
  private val uiGlobalState: UIGlobalState,
  private val importedCertificates: File = StandardPaths.appLocalDataLocationFile / "certificates.pem",
) : CertificateManager {
  /**
   * Replaced as a whole by addEnterpriseCertificates and read under the same lock.
   */
  private val enterpriseCertificates = mutableListOf<X509Certificate>()
  /**
   * Read once at construction. A missing file gives an empty list, and an unreadable one is logged
   * and also gives an empty list. Anything other than an X.509 certificate is dropped.
   */
  private val acceptedCertificates = runCatching {
    importedCertificates.takeIf { it.isFile }?.inputStream()?.use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
  }.onFailure { Logger.warn(it, "Imported certificates not read") }.getOrNull().orEmpty().filterIsInstance<X509Certificate>().toMutableList()
  /**
   * Keyed by the hex SHA-256 of the certificate's encoded form, the id that the prompt carries
   * back to acceptCertificate.
   */
  private val pendingCertificates = mutableMapOf<String, X509Certificate>()

  /**
   * extraBufferCapacity = 1 lets one change be emitted without waiting on a slow collector; with
   * no collector the signal is dropped.
   */
  private val _certificatesChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  override val certificatesChanged: SharedFlow<Unit> = _certificatesChanged.asSharedFlow()

  override suspend fun addEnterpriseCertificates(config: TbeMachineConfig?) {
    synchronized(this) {
      // A null config, or one without a trust store, leaves no enterprise certificates.
      enterpriseCertificates.clear()
      enterpriseCertificates.addAll(config?.httpsTrustStore.orEmpty())
    }
    _certificatesChanged.emit(Unit)
  }

  /**
   * A new key store, trust manager and SSL context are built on each call, so an earlier context
   * keeps the certificates of its time.
   */
  override fun currentContext(): CertificateManagerContext? {
    // load(null, null) creates an empty in-memory store.
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
    // Distinct alias prefixes keep entries from replacing each other: with two enterprise
    // certificates and one accepted, the extras are extra-0, extra-1 and extra-2.
    systemTrustManager().acceptedIssuers.forEachIndexed { i, it -> keyStore.setCertificateEntry("system-$i", it) }
    synchronized(this) {
      (enterpriseCertificates + acceptedCertificates).forEachIndexed { i, it -> keyStore.setCertificateEntry("extra-$i", it) }
    }
    val trustManager = CustomTrustManager(trustManagerOf(keyStore), this)
    // Only the custom trust manager is installed, with no key managers and the default random
    // source.
    val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
    return CertificateManagerContext(sslContext.socketFactory, trustManager)
  }

  /**
   * Asks the user about a certificate that a server presented and nothing trusts, each time it is
   * met while undecided: a prompt raised before the UI listens is lost, and the snackbar manager
   * drops a repeat of a prompt that is still shown.
   */
  suspend fun addPendingCertificate(certificate: X509Certificate) {
    // The same certificate always gives the same id, so a repeat updates the same pending entry.
    val id = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).toHex()
    // put returns the previous value, so only the first sighting of an id is logged; the prompt is
    // emitted every time.
    val isNew = synchronized(this) { pendingCertificates.put(id, certificate) == null }
    if (isNew) Logger.warn("Untrusted certificate ${certificate.subjectX500Principal}")
    uiGlobalState.events.emit(
      UIEvent.UntrustedCertificatePrompt(
        CertificateTrustRequest(
          id,
          certificate.subjectX500Principal.name,
          certificate.issuerX500Principal.name,
          certificate.notBefore.toString(),
          certificate.notAfter.toString(),
          id
        )
      )
    )
  }

  /**
   * Trusts the pending certificate [id] from now on; [permanently] also imports it for later runs.
   */
  suspend fun acceptCertificate(id: String, permanently: Boolean) {
    // Removing from pending and adding to accepted happen under one lock. An id that is not
    // pending is ignored, with no signal.
    val certificate = synchronized(this) { pendingCertificates.remove(id)?.also { acceptedCertificates.add(it) } } ?: return
    Logger.info("Certificate ${certificate.subjectX500Principal} accepted${if (permanently) " permanently" else ""}")
    // A failed import is only logged; the certificate stays trusted for this run.
    if (permanently) runCatching {
      importedCertificates.parentFile?.mkdirs()
      importedCertificates.appendText(TbeMachineConfigCertificates.saveCertificatePem(certificate))
    }.onFailure { Logger.warn(it, "Certificate not imported") }
    // Signals that currentContext now includes the new certificate.
    _certificatesChanged.emit(Unit)
  }

  /**
   * A null key store makes the factory use the JVM's default trust store.
   */
  private fun systemTrustManager(): X509TrustManager = trustManagerOf(null)

  /**
   * Takes the first X509TrustManager the factory yields.
   */
  private fun trustManagerOf(keyStore: KeyStore?): X509TrustManager =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
      .trustManagers.filterIsInstance<X509TrustManager>().first()
}
