package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Internal (developer) switches of the app settings; all off by default.
 */
@Serializable
data class InternalSettings(
    val enabled: Boolean = false,
    val useStaging: Boolean = false,
    val jetbrains_account: JetBrainsAccountDevSettings? = null,
    val graphicsApi: GraphicsApi = GraphicsApi.Default,
    val useNewInstallLocation: Boolean = false,
    val showInstalledBuild: Boolean = false,
    val showManuallyInstalledBuild: Boolean = false,
    val verboseHttpLoggingEnabled: Boolean = false,
    val reuseWindowTimeoutMillis: Long = 0L,
    val intelliJNotifications: Boolean? = null,
    /** Age in milliseconds after which files of the download cache are removed. */
    val downloadCacheTTL: Long = 24 * 60 * 60 * 1000L,
    val allowKitchenSink: Boolean = false,
) {
    /**
     * Overrides of the JetBrains Account endpoints, read in snapshot builds only.
     */
    @Serializable
    data class JetBrainsAccountDevSettings(
        val config_url: String? = null,
        val oauth2_client_id: String? = null,
    )
}
