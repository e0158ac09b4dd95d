/*
 * Wraps another X509 trust manager for server checks and defers validation to it. When that
 * manager rejects a chain, each certificate not among its accepted issuers is handed to the
 * certificate manager as pending before the rejection is rethrown. Client certificate checks are
 * refused outright.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class CustomTrustManager(
    private val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException("Client certificates are unsupported")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {

        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (ce: CertificateException) {
            if (chain != null) {
                for (certificate in chain) {
                    if (!isKnownCertificate(certificate)) {
                        // runBlocking bridges to the suspending call and blocks the handshake
                        // thread until the certificate is queued.
                        runBlocking {
                            certificateManager.addPendingCertificate(certificate)
                        }
                    }
                }
            }

            // Rethrowing keeps the current connection failing even after the unknown certificates
            // are queued.
            throw ce
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }

    fun isKnownCertificate(certificate: X509Certificate): Boolean {
        return trustManager.acceptedIssuers.contains(certificate)
    }
}
