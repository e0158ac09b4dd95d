// Stand-in for the maker's TbeMachineConfigFactory (com.jetbrains.tbe.config.machine), which no
// registry serves: reads the enterprise machine config JSON into the in-tree TbeMachineConfig.
// The keys are the property names: tbeServerUrl, companyName, companyLogoUrl,
// overriddenAuthorization and httpsTrustStore (a list of PEM certificates).
package com.jetbrains.tbe.config.machine

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object TbeMachineConfigFactory {
    @Serializable
    private class ConfigJson(
        val tbeServerUrl: String,
        val companyName: String,
        val companyLogoUrl: String? = null,
        val overriddenAuthorization: String? = null,
        val httpsTrustStore: List<String> = emptyList(),
    )

    private data class Config(
        override val tbeServerUrl: String,
        override val companyName: String,
        override val companyLogoUrl: String?,
        override val overriddenAuthorization: String?,
        override val httpsTrustStore: List<X509Certificate>,
    ) : TbeMachineConfig {
        // keeps the authorization out of the logs that print a config
        override fun toString() = "TbeMachineConfig($tbeServerUrl, $companyName)"
    }

    private val json = Json { ignoreUnknownKeys = true }

    fun fromConfigLocation(path: Path): TbeMachineConfig = fromConfigData(Files.readAllBytes(path))

    /** @throws IllegalArgumentException (or a serialization error) when the data is no valid config. */
    fun fromConfigData(data: ByteArray): TbeMachineConfig {
        val raw = json.decodeFromString(ConfigJson.serializer(), data.decodeToString())
        require(raw.tbeServerUrl.startsWith("https://") || raw.tbeServerUrl.startsWith("http://")) {
            "tbeServerUrl must be an http(s) URL: ${raw.tbeServerUrl}"
        }
        // Expired and not yet valid certificates are dropped; malformed ones fail the whole config.
        val certificates = raw.httpsTrustStore.mapIndexedNotNull { i, pem -> TbeMachineConfigCertificates.loadCertificate(i, pem) }
        return Config(raw.tbeServerUrl, raw.companyName, raw.companyLogoUrl, raw.overriddenAuthorization, certificates)
    }
}
