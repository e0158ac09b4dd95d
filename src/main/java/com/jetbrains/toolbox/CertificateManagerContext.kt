/*
 * Holds an SSL socket factory together with an X.509 trust manager.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager)
