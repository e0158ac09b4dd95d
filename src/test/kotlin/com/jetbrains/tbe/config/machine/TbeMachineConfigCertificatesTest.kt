/*
 * Round-trips certificates through the PEM save and load functions and checks how loading treats
 * expired and malformed input.
 */
package com.jetbrains.tbe.config.machine

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class TbeMachineConfigCertificatesTest {
    /**
     * Makes a self-signed RSA 2048 certificate signed with SHA-256, valid from now+from to now+to
     * milliseconds; for example (-60_000, 3_600_000) runs from a minute ago to an hour ahead.
     */
    private fun certificate(from: Long, to: Long) = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().let { keys ->
        val now = System.currentTimeMillis()
        JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(X500Name("CN=tbe"), BigInteger.ONE, Date(now + from), Date(now + to), X500Name("CN=tbe"), keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        )
    }

    @Test
    fun `a saved certificate loads back, an expired one is dropped and a malformed one refused`() {
        val valid = certificate(-60_000, 3_600_000)
        assertEquals(valid, TbeMachineConfigCertificates.loadCertificate(0, TbeMachineConfigCertificates.saveCertificatePem(valid)))
        // Valid from two hours ago until one hour ago, so already expired: loading yields null
        // rather than an error.
        assertEquals(null, TbeMachineConfigCertificates.loadCertificate(1, TbeMachineConfigCertificates.saveCertificatePem(certificate(-7_200_000, -3_600_000))))
        // Text that is not PEM at all throws IllegalArgumentException instead of returning null.
        assertFailsWith<IllegalArgumentException> { TbeMachineConfigCertificates.loadCertificate(2, "junk") }
    }
}
