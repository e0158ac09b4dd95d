/*
 * Verifies a CMS (PKCS#7) signed document and passes its embedded content to a caller's block only
 * after the whole document passes. consumeAndVerify parses the bytes, checks each signer's
 * signature against its embedded certificate, then calls checkTrusted for that certificate. Any
 * failure, whether parsing, a bad signature, the wrong key usage or no trusted chain, becomes a
 * SignatureException before the block runs.
 */
package com.jetbrains.toolbox

import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.Selector
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.SignatureException
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Checks signed feeds: a CMS (PKCS#7) SignedData structure that holds the feed bytes. Every signer must
 * verify, its certificate must allow code signing (by key usage and extended key usage, where it has
 * them), and it must be trusted or chain up to a trusted certificate; only then is the content handed
 * on. Trusted certificates are those of the JVM's trust store by default.
 */
class SignatureManager(private val trusted: Collection<X509Certificate> = jvmTrustedCertificates()) {

    /**
     * Reads the whole stream into memory, because CMSSignedData parses from a byte array.
     */
    fun <T> consumeAndVerify(data: InputStream, block: (InputStream) -> T): T {
        val signed = try {
            CMSSignedData(data.readBytes())
        } catch (e: Exception) {
            throw SignatureException("Not a signed document: ${e.message}", e)
        }
        // Only encapsulated content is accepted; a detached signature, with no embedded bytes, is
        // refused here.
        val content = signed.signedContent?.content as? ByteArray ?: throw SignatureException("Signed document has no content")
        val signers = signed.signerInfos.signers
        if (signers.isEmpty()) throw SignatureException("Signed document has no signers")

        val converter = JcaX509CertificateConverter()
        // Every certificate embedded in the document is converted once; checkTrusted uses them as
        // candidate intermediates for path building.
        val certificates = signed.certificates.getMatches(null).map { converter.getCertificate(it) }
        for (signer in signers) {
            // A signer id acts as a selector matching its own certificate, so the cast lets the
            // store pick that signer's certificate.
            @Suppress("UNCHECKED_CAST")
            val holder = signed.certificates.getMatches(signer.sid as Selector<X509CertificateHolder>).firstOrNull()
                ?: throw SignatureException("No certificate for signer ${signer.sid.issuer}")
            val verified = try {
                signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(holder))
            } catch (e: Exception) {
                throw SignatureException("Signature verification failed: ${e.message}", e)
            }
            if (!verified) throw SignatureException("Signature does not match the content")
            checkTrusted(converter.getCertificate(holder), certificates)
        }
        // Reached only when every signer passed; the block gets a fresh stream over the verified
        // content, not the caller's stream.
        return block(ByteArrayInputStream(content))
    }

    private fun checkTrusted(signer: X509Certificate, certificates: List<X509Certificate>) {
        // Bit 0 of key usage is digitalSignature; a certificate with neither extension passes this
        // check.
        if (signer.keyUsage?.get(0) == false ||
            signer.extendedKeyUsage?.let { KeyPurposeId.id_kp_codeSigning.id !in it && KeyPurposeId.anyExtendedKeyUsage.id !in it } == true
        ) throw SignatureException("Feed signer ${signer.subjectX500Principal} is not a code signing certificate")
        // A signer that is itself a trust anchor needs no path.
        if (signer in trusted) return
        try {
            // The target selector matches exactly the signer certificate, and every trusted
            // certificate becomes an anchor without name constraints.
            val params = PKIXBuilderParameters(trusted.map { TrustAnchor(it, null) }.toSet(), X509CertSelector().apply { certificate = signer })
            // With revocation checking on, PKIX would need CRL or OCSP data that this builder is
            // never given.
            params.isRevocationEnabled = false
            params.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(certificates)))
            CertPathBuilder.getInstance("PKIX").build(params)
        } catch (e: Exception) {
            throw SignatureException("Feed signer ${signer.subjectX500Principal} is not trusted: ${e.message}", e)
        }
    }
}

/**
 * Initialising with a null KeyStore loads the JVM's default trust store; the trusted list is the
 * union of its accepted issuers.
 */
private fun jvmTrustedCertificates(): List<X509Certificate> =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>()
        .flatMap { it.acceptedIssuers.toList() }
