/*
 * Usage statistics switch, off by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class StatisticsSettings(val enabled: Boolean = false)
