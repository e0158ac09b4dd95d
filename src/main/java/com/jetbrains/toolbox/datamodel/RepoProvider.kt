/*
 * Serializable record naming a repository host by its type and domain.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class RepoProvider (
    val type: RepoType,
    val domain: String
)
