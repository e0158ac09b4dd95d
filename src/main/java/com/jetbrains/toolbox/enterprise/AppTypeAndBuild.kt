/*
 * Holds an application type together with a build number as one kotlinx-serializable value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Both fields are private and no accessors are declared, so other Kotlin code cannot read them
 * directly.
 */
@Serializable
class AppTypeAndBuild(
    private val appType: ApplicationType,
    private val build: BuildNumber)
