/*
 * Serializable value holding one path string used to order channel items.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ChannelItemOrdering(val path: String)
