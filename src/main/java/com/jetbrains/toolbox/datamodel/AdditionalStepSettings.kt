/*
 * A serializable settings record with one flag, which is true when the field is omitted.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalStepSettings(val enabled: Boolean = true)
