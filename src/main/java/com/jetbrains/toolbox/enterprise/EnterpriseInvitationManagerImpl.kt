/*
 * Handles links that invite the machine into a Toolbox Enterprise organization by fetching a
 * candidate config, checking it against its own server, and offering it to the user. handle runs
 * readAndValidate, which calls read and then readWithCertificatesValidation; both download through
 * a DownloadSession built by unsafeCreateFakeDownloadSession with a different trust manager. The
 * accepted suggestion is placed in the shared uiGlobalState as a modal state, and done clears that
 * state again.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManagerContext
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.DownloadSessionImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.parseQuery

import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.flow.update

import name.kropp.kotlinx.gettext.I18n

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil

import org.tinylog.kotlin.Logger

class EnterpriseInvitationManagerImpl(private val settingsManager: SettingsManager,
                                      private val enterpriseConfig: EnterpriseConfigManagerImpl,
                                      private val notifications: Notifications,
                                      private val uiGlobalState: UIGlobalState,
                                      private val i18n: I18n) : EnterpriseInvitationManager {

    /**
     * Matches on host and path prefix only, so a path such as "/enterprise/configuration" also
     * passes; the scheme is not checked.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")
    }


    override suspend fun handle(uri: URI) {

        // An admin-level config blocks any user invitation, so the user is told to leave the
        // organization first.
        if (enterpriseConfig.hasAdminLevelConfig) {
            notifications.showErrorMessage(i18n.tr("Toolbox Enterprise is already configured for your machine. Please exit the organization first"))
            return
        }

        val configURL = uri.parseQuery().get("url")
        // A link without a "url" query parameter is dropped with no message to the user.
        configURL ?: return

        val solidEnterpriseConfig = readAndValidate(configURL) ?: return

        Logger.info("Asking user permission to accept the candidate user enterprise config")
        // compareAndSet changes the state only while it is Normal; if another modal is open, the
        // suggestion is dropped without any notice.
        uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.CandidateEnterpriseConfig(solidEnterpriseConfig))

    }

    /**
     * Returns the config fetched from the server named in the first config, not the first config
     * itself, and only when both agree on server URL and trust store.
     */
    suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        val initialConfig = read(configURL) ?: return null

            val validatedConfig = readWithCertificatesValidation(initialConfig) ?: return null

            // For example, if the linked file names server A but A's own endpoint returns a config
            // naming server B, the two URLs differ and the request is refused.
            if (validatedConfig.config.tbeServerUrl == initialConfig.config.tbeServerUrl &&
                    validatedConfig.config.httpsTrustStore == initialConfig.config.httpsTrustStore) {
                return validatedConfig
            } else {
                Logger.info { "The initial config was ${initialConfig.config}, but own server config has different URL: ${validatedConfig.config}. Request is ignored" }
                notifications.showErrorMessage(i18n.tr("Inconsistent Toolbox Enterprise login request, it cannot be accepted"))
                return null
            }
        }

    private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        Logger.info("Processing the candidate solid enterprise config from url $configURL")

        // The certificates are not known yet; the result is re-checked against the config's own server in readWithCertificatesValidation
        val fakeDownloader = unsafeCreateFakeDownloadSession(clientTrust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            override fun toString() = "TrustAllManager"

        })

        // Plain http links are accepted only in SNAPSHOT builds; every other build returns null
        // here without notifying the user.
        if (configURL.startsWith("http://") && !Build.isSNAPSHOT) {
            Logger.info("http:// URL is ignored, please use HTTPS")
            return null
        }

        // Downloads are capped at 1024*1024 = 1,048,576 bytes; any result other than Downloaded
        // ends the flow with an error message.
        val (result, rawData) = fakeDownloader.getAsync(configURL, 1024*1024L, null)
        if (result !is DownloadResult.Downloaded) {
            Logger.warn("Unable to download enterprise config from $configURL: $result")
            notifications.showErrorMessage(i18n.tr("Cannot download the configuration file"))
            return null
        }
        Logger.debug("Downloaded the candidate solid enterprise config from $configURL")
        return try {
            // Any Throwable from parsing is turned into a user message and a null result, so
            // handle stops quietly.
            val config = TbeMachineConfigFactory.fromConfigData(rawData)
            ToolboxEnterpriseMachineConfigSuggestion(config, rawData)
        } catch (t: Throwable) {
            Logger.error("Unable to parse enterprise config from $configURL: ${t.message}", t)
            notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
            null
        }
    }

    private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
        val tbeMachineConfig = suggestion.config
        Logger.info("Validating server certificates for enterprise config from url $tbeMachineConfig")

        // Server certificates must chain to either the platform's trust anchors or a certificate
        // listed in the candidate config's httpsTrustStore.
        val validatingClientTrust = HandshakeCertificates.Builder()
            .addPlatformTrustedCertificates()
            .also { builder ->
                tbeMachineConfig.httpsTrustStore.forEach { cert -> builder.addTrustedCertificate(cert) }
            }.build().trustManager

        val fakeDownloader = unsafeCreateFakeDownloadSession(clientTrust = validatingClientTrust)

        // Trailing slashes are trimmed so the endpoint path never gets a double slash after the
        // server URL.
        val uri = "${tbeMachineConfig.tbeServerUrl.trimEnd('/')}/api/machine-config"

        val (result, rawData) = fakeDownloader.getAsync(uri, 1024*1024L, null)
        if (result !is DownloadResult.Downloaded) {
            Logger.error("Unable to download Toolbox Enterprise config from the URL with service ${tbeMachineConfig.tbeServerUrl}.: $result")
            notifications.showErrorMessage(i18n.tr("Cannot download the Toolbox Enterprise configuration from {{serverAddress}}", "serverAddress" to tbeMachineConfig.tbeServerUrl))
            return null
        }
        Logger.debug("Downloaded the candidate enterprise config from $tbeMachineConfig")

        // The parse is repeated on the server's own response, so the returned rawData is what the
        // server sent, not what the link pointed to.
        return try {
            val config = TbeMachineConfigFactory.fromConfigData(rawData)
            ToolboxEnterpriseMachineConfigSuggestion(config, rawData)
        } catch (t: Throwable) {
            Logger.error("Unable to parse enterprise config from ${tbeMachineConfig.tbeServerUrl}: ${t.message}", t)
            notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
            null
        }
    }

    /**
     * The SSL context and the CertificateManagerContext get the same clientTrust, so the session's
     * certificate checks follow only that trust manager.
     */
    private fun unsafeCreateFakeDownloadSession(clientTrust: X509TrustManager): DownloadSession {
        val sslContext = (SSLContext.getInstance("TLS")).apply {
            init(arrayOf<KeyManager>(TlsUtil.newKeyManager(null, null)), arrayOf<TrustManager>(
                clientTrust), SecureRandom())
        }
        val methodSocketFactory = sslContext.socketFactory
        return DownloadSessionImpl(settingsManager,
            CertificateManagerContext(methodSocketFactory, clientTrust), uiGlobalState, null)
    }

    /**
     * Resets the modal only if it still shows a candidate config; any other modal state is left
     * untouched.
     */
    override fun done() {
        uiGlobalState.state.update {
            if (it is UIModalState.CandidateEnterpriseConfig)  UIModalState.Normal  else it
        }
    }
}
