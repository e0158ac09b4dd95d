/*
 * Builds IntelliJ default directories from the platform data's defaultConfigDirectories, expanding
 * environment variables in each path string before turning it into a File. getDefaultDirectory
 * chooses one of the four getters by property name.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import java.io.File

fun IntelliJPlatformData.getDefaultDirectory(name: String): File {
    // Only these four property names map to a directory; any other name returns a File with an
    // empty path rather than throwing.
    return when (name) {
        "idea.plugins.path" -> getDefaultPluginsDirectory()
        "idea.system.path" -> getDefaultSystemDirectory()
        "idea.log.path" -> getDefaultLogsDirectory()
        "idea.config.path" -> getDefaultConfigDirectory()
        else -> File("")
    }
}

fun IntelliJPlatformData.getDefaultSystemDirectory(): File = File(expandEnvironmentVariables(defaultConfigDirectories.system))

fun IntelliJPlatformData.getDefaultConfigDirectory(): File = File(expandEnvironmentVariables(defaultConfigDirectories.config))

fun IntelliJPlatformData.getDefaultPluginsDirectory(): File = File(expandEnvironmentVariables(defaultConfigDirectories.plugins))

fun IntelliJPlatformData.getDefaultLogsDirectory(): File = File(expandEnvironmentVariables(defaultConfigDirectories.logs))
