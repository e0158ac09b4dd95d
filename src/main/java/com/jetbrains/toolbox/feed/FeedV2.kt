/*
 * A serializable v2 feed made of tool and service sets; the private services set still takes part
 * in equality.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedV2(val tools: Set<Tool>, private val services: Set<Service>)
