/*
 * Serializable notification holding a build number, a version and an optional payload, plus a
 * heartbeat interval in milliseconds that defaults to 10000.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber

import kotlinx.serialization.Serializable

/**
 * The payload and heartbeatMillis have defaults, so input that omits them still decodes;
 * heartbeatMillis is the only public field.
 */
@Serializable
data class IntelliJApiNotification(
        @Deprecated("This field is moved to payload for newer ide versions, from 223")
        private val build: BuildNumber,
        @Deprecated("This field is moved to payload for newer ide versions, from 223")
        private val version: String,
        private val payload: NotificationPayload? = null,
        val heartbeatMillis: Long = 10000)
