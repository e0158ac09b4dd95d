package com.jetbrains.tbe.config.machine

import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.Json
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class TbeMachineConfigFactoryTest {
    private fun pem(from: Long, to: Long): String {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            X500Name("CN=tbe"), BigInteger.ONE, Date(now + from), Date(now + to), X500Name("CN=tbe"), keys.public
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        return TbeMachineConfigCertificates.saveCertificatePem(JcaX509CertificateConverter().getCertificate(holder))
    }

    @Test
    fun `an enterprise config file is read with its valid certificates`() {
        val valid = pem(-60_000, 3_600_000)
        val file = Files.createTempFile("enterprise-config", ".json")
        Files.writeString(
            file, """{"tbeServerUrl": "https://tbe.example.test", "companyName": "Example", "overriddenAuthorization": "Bearer x",
                "httpsTrustStore": [${Json.encodeToString(valid)}, ${Json.encodeToString(pem(-7_200_000, -3_600_000))}], "extra": 1}"""
        )
        val config = TbeMachineConfigFactory.fromConfigLocation(file)
        assertEquals("https://tbe.example.test", config.tbeServerUrl)
        assertEquals("Example", config.companyName)
        assertEquals(null, config.companyLogoUrl)
        assertEquals("Bearer x", config.overriddenAuthorization)
        assertEquals(listOf(valid), config.httpsTrustStore.map { TbeMachineConfigCertificates.saveCertificatePem(it) })
    }

    @Test
    fun `a config without a server, or with a bad certificate, is refused`() {
        assertFailsWith<Exception> { TbeMachineConfigFactory.fromConfigData("""{"companyName": "Example"}""".toByteArray()) }
        assertFailsWith<IllegalArgumentException> {
            TbeMachineConfigFactory.fromConfigData("""{"tbeServerUrl": "https://t", "companyName": "E", "httpsTrustStore": ["junk"]}""".toByteArray())
        }
    }
}
