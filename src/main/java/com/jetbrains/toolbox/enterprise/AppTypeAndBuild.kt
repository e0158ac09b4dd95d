package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * The private constructor leaves deserialization as the only outside way to create one.
 */
@Serializable
class AppTypeAndBuild private constructor(
    private val appType: ApplicationType,
    private val build: BuildNumber)
