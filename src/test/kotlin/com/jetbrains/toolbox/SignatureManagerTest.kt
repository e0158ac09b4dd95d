/*
 * Builds a throwaway RSA CA and signer certificates, signs feeds with them, and runs
 * SignatureManager over them with only the CA trusted. A valid chain must succeed. Tampered
 * content, a self-signed outsider, unsigned bytes, and a certificate whose extended key usage
 * omits code signing must each raise SignatureException.
 */
package com.jetbrains.toolbox

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SignatureManagerTest {
    private fun keys() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /**
     * When issuer and subject keys match, the certificate is self-signed. Validity runs from one
     * minute ago to one hour ahead, so small clock skew does not matter. No key usage extension is
     * added, and extended key usage is added only when usage is given.
     */
    private fun cert(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, ca: Boolean, usage: KeyPurposeId? = null): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            X500Name("CN=$issuer"), BigInteger.valueOf(System.nanoTime()), Date(System.currentTimeMillis() - 60_000),
            Date(System.currentTimeMillis() + 3_600_000), X500Name("CN=$subject"), keys.public
        ).addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        usage?.let { builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(it)) }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.private)))
    }

    /**
     * chain.first() becomes the signer certificate, and all of chain is embedded. The true
     * argument to generate encapsulates the content, which consumeAndVerify requires.
     */
    private fun sign(content: ByteArray, keys: KeyPair, chain: List<X509Certificate>): ByteArray =
        CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(
                JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                    .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private), chain.first())
            )
            addCertificates(JcaCertStore(chain))
        }.generate(CMSProcessableByteArray(content), true).encoded

    private val caKeys = keys()
    private val ca = cert("Test CA", caKeys, "Test CA", caKeys, true)
    private val signerKeys = keys()
    private val signer = cert("Feed signer", signerKeys, "Test CA", caKeys, false)
    /**
     * Only the CA is trusted, so the signer must be accepted through path building, not by direct
     * membership.
     */
    private val manager = SignatureManager(listOf(ca))

    @Test
    fun `signed feed is verified and handed on, tampered or untrusted one refused`() {
        val feed = "feed content".toByteArray()
        val signed = sign(feed, signerKeys, listOf(signer, ca))
        assertEquals("feed content", manager.consumeAndVerify(signed.inputStream()) { String(it.readBytes()) })

        // ISO-8859-1 maps each byte to one char, so the string index is also the byte offset of
        // the encapsulated plaintext.
        val at = String(signed, Charsets.ISO_8859_1).indexOf("feed content")
        // Changing 'f' to 'F' alters the content digest, so signer verification fails.
        val tampered = signed.copyOf().also { it[at] = 'F'.code.toByte() }
        assertFailsWith<java.security.SignatureException> { manager.consumeAndVerify(tampered.inputStream()) { it.readBytes() } }

        val otherKeys = keys()
        // Signing itself verifies, but this certificate has no path to the trusted CA, so
        // checkTrusted refuses it.
        val selfSigned = cert("Other", otherKeys, "Other", otherKeys, true)
        assertFailsWith<java.security.SignatureException> {
            manager.consumeAndVerify(sign(feed, otherKeys, listOf(selfSigned)).inputStream()) { it.readBytes() }
        }
        // Plain bytes are not CMS, so parsing fails first.
        assertFailsWith<java.security.SignatureException> { manager.consumeAndVerify(feed.inputStream()) { it.readBytes() } }
    }

    @Test
    fun `feed signed with a certificate that is not for code signing is refused`() {
        val feed = "feed content".toByteArray()
        // The same keys with an explicit code-signing EKU must still pass.
        val codeSigner = cert("Feed signer", signerKeys, "Test CA", caKeys, false, KeyPurposeId.id_kp_codeSigning)
        assertEquals("feed content", manager.consumeAndVerify(sign(feed, signerKeys, listOf(codeSigner, ca)).inputStream()) { String(it.readBytes()) })

        // serverAuth alone fails the usage check before any trust check.
        val tlsServer = cert("www.example.test", signerKeys, "Test CA", caKeys, false, KeyPurposeId.id_kp_serverAuth)
        assertFailsWith<java.security.SignatureException> {
            manager.consumeAndVerify(sign(feed, signerKeys, listOf(tlsServer, ca)).inputStream()) { it.readBytes() }
        }
    }
}
