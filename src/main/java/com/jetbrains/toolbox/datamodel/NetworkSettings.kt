/*
 * Serializable network settings with download and connect timeouts and optional keystore settings;
 * absent keys decode to 0 and null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class NetworkSettings(
        @SerialName(value = "download_timeout")
        public val timeout: Long = 0L,
        @SerialName(value = "connect_timeout")
        public val connectTimeout: Long = 0L,
        public val keystore: KeystoreSettings? = null
)
