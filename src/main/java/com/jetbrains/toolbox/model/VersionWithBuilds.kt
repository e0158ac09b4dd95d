/*
 * Exposes a version's highest-id build; empty builds throw NullPointerException on access.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionWithBuilds(val version: TVersion, private val builds: List<TBuild>) {
    val latestBuild: TBuild
        get() = builds.maxByOrNull { build -> build.id }!!
}
