// Part of the stand-in servers (see StandIns.kt): the stand-in's own certificate authority, kept in
// the data folder. It issues the TLS certificate of the hosts the stand-ins answer for and the
// certificate that signs the feeds; the program trusts it only through the JVM trust store that the
// README's run command names (truststore.p12).
package standin

import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class Certificates(dataDir: File) {
    private val password = "changeit".toCharArray()
    private val caFile = File(dataDir, "ca.p12")
    val trustStore = File(dataDir, "truststore.p12")

    val caKey: PrivateKey
    val caCert: X509Certificate

    init {
        if (!caFile.exists()) {
            val keys = keys()
            val cert = issue("Stand-in CA", keys, "Stand-in CA", keys.private, ca = true)
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("ca", keys.private, password, arrayOf(cert))
                caFile.outputStream().use { store(it, password) }
            }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in-ca", cert)
                trustStore.outputStream().use { store(it, password) }
            }
        }
        val store = KeyStore.getInstance("PKCS12").apply { caFile.inputStream().use { load(it, password) } }
        caKey = store.getKey("ca", password) as PrivateKey
        caCert = store.getCertificate("ca") as X509Certificate
    }

    /** A key and certificate issued by the CA; [hosts] become the certificate's DNS names. */
    fun issue(subject: String, hosts: List<String> = emptyList()): Pair<PrivateKey, X509Certificate> {
        val keys = keys()
        return keys.private to issue(subject, keys, "Stand-in CA", caKey, ca = false, hosts)
    }

    /** A TLS server context whose certificate names [hosts]. */
    fun serverContext(hosts: List<String>): SSLContext {
        val (key, cert) = issue(hosts.first(), hosts)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", key, password, arrayOf(cert, caCert))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun issue(subject: String, keys: KeyPair, issuer: String, issuerKey: PrivateKey, ca: Boolean, hosts: List<String> = emptyList()): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name("CN=$issuer"), BigInteger.valueOf(now).add(BigInteger.valueOf(System.nanoTime() % 100000)), Date(now - 86_400_000),
            Date(now + 3650L * 86_400_000), X500Name("CN=$subject"), keys.public,
        ).addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        if (hosts.isNotEmpty()) {
            val names = hosts.map { if (it[0].isDigit()) GeneralName(GeneralName.iPAddress, it) else GeneralName(GeneralName.dNSName, it) }
            builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(names.toTypedArray()))
        }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)))
    }
}
