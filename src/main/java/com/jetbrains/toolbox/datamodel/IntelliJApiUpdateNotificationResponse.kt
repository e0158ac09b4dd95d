package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * A running IDE's answer to an update or restart notification: its status ("accepted" when the
 * user agreed) and its process id, which a restart waits for.
 */
@Serializable
data class IntelliJApiUpdateNotificationResponse(val status: String, val pid: Long = 0)
