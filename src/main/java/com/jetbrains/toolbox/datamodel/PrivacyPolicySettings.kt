/*
 * Serializes an accepted version string under the key eua_accepted_version, defaulting to null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable()
data class PrivacyPolicySettings(
    @SerialName("eua_accepted_version") private var acceptedVersion: String? = null
)
