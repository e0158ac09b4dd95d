/*
 * Records a superseded application type with a message that defaults to empty when absent.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class SupersededApplication(val id: ApplicationType, val message: String = "")
