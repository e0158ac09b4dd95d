/*
 * Converts X509 certificates to and from PEM text. loadCertificate reads one PEM block into a JCA
 * certificate and checks its validity period, so a caller walking a list of blocks can skip
 * expired or not-yet-valid entries and stop on malformed ones; the index only labels error
 * messages.
 */
package com.jetbrains.tbe.config.machine

import java.io.StringReader
import java.io.StringWriter
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

object TbeMachineConfigCertificates {

    /**
     * The PEM writer is closed before the buffer is read, so its buffered output is flushed into
     * the returned string.
     */
    fun saveCertificatePem(certificate: X509Certificate): String = StringWriter().use { sw ->
        JcaPEMWriter(sw).use { pemWriter ->
            pemWriter.writeObject(certificate)
        }
        sw.toString()
    }

    /**
     * Loads a certificate from a PEM encoded block; returns null if it is expired or not yet valid.
     *
     * @throws IllegalArgumentException if the pem encoded certificate is malformed or invalid.
     */
    fun loadCertificate(index: Int, pem: String): X509Certificate? {
        // Only the first PEM object is read; an empty input or a non-certificate object fails the
        // cast and is reported with the index and the first 40 characters.
        val holder = try {
            PEMParser(StringReader(pem)).readObject() as X509CertificateHolder
        } catch (t: Exception) {
            throw IllegalArgumentException("Failed to parse certificate block at index $index. ${t.message}. PEM encoded certificate is expected, but was: ${pem.take(40)}", t)
        }
        val cert = try {
            JcaX509CertificateConverter().getCertificate(holder)!!
        } catch (t: Exception) {
            throw IllegalArgumentException("Failed to load certificate at index $index. ${t.message}", t)
        }
        // Expired and not-yet-valid certificates return null rather than throwing; any other
        // validity failure becomes IllegalArgumentException.
        return try {
            cert.checkValidity()
            cert
        } catch (e: CertificateExpiredException) {
            null
        } catch (e: CertificateNotYetValidException) {
            null
        } catch (t: Exception) {
            throw IllegalArgumentException("Certificate is no longer valid at index $index. ${t.message}", t)
        }
    }
}
