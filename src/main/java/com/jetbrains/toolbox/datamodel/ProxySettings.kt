/*
 * Stored proxy choice, which defaults to off with the SYSTEM type, empty strings and port 0.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Proxy for all downloads: [configurationUrl] is the PAC URL of the AUTOMATIC type, [host] and
 * [port] serve HTTP and SOCKS. The password is not kept here.
 */
@Serializable
data class ProxySettings(
    val enabled: Boolean = false,
    val type: ProxyType = ProxyType.SYSTEM,
    @SerialName("configuration_url")
    val configurationUrl: String = "",
    val host: String = "",
    val port: Int = 0,
    val auth: ProxyAuth = ProxyAuth(),
) {
    /**
     * Proxy login; only the user name is serialized.
     */
    @Serializable
    data class ProxyAuth(val username: String = "")
}
