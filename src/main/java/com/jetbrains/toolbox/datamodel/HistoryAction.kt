/*
 * Install-history action kinds, each serialized under a lowercase name instead of its constant
 * name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HistoryAction { @SerialName("install") Install, @SerialName("update") Update, @SerialName("rollback") Rollback, @SerialName("downgrade") Downgrade }
