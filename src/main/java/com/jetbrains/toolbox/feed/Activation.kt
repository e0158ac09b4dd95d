/*
 * Serializable feed record of hosts and dominates lists, empty when absent.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class Activation(
    val hosts: List<String> = listOf(),
    val dominates: List<String> = listOf()
)
