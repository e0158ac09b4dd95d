/*
 * A serializable settings record holding a list of build strings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ActiveApplicationSettings(val builds: List<String>)
