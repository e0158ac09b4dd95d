package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolPlatform
import com.jetbrains.toolbox.feed.ToolVersion

// Among the versions with the lowest quality order, picks the one with the highest order.
val Tool.stableVersion: ToolVersion
    get() {
        // Throws if toolVersions is empty, as minOf has no value to return.
        val minQuality = toolVersions.minOf { it.quality.order }
        // The not-null assertion cannot fail here, since at least one version has the minimum
        // quality.
        return toolVersions.filter { toolVersion -> toolVersion.quality.order == minQuality }.maxByOrNull { it.order }!!
    }

/**
 * Throws when builds is empty; otherwise returns the build with the highest number.
 */
val ToolVersion.latestBuild: Build
    get() = builds.maxByOrNull { build -> build.number }!!

val currentToolPlatform: ToolPlatform
    get() = ToolPlatform(currentRemoteOs, OS.cpuArch)
