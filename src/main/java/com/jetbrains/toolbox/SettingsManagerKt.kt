/*
 * Extensions that store and resolve the install location in SelfSettings, expanding a leading
 * tilde and falling back to defaults when it is unset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import okio.Path.Companion.toPath

/**
 * Stores null for the default local data location, so later reads fall back to the default.
 */
fun SelfSettings.setApplicationInstallDirectory(directory: String) : SelfSettings =
    copy(install_location = directory.takeIf { it != StandardPaths.appLocalDataLocation })

fun SelfSettings.getApplicationInstallDirectory() =
    when {
        install_location.isNullOrEmpty() -> StandardPaths.appLocalDataLocation
        // Example: "~/apps" becomes the absolute home path followed by "/apps".
        install_location.startsWith("~") -> StandardPaths.home.absolutePath + install_location.substring(1)
        else -> install_location
    }

fun SelfSettings.getApplicationInstallPath() =
    when {
        // The default here is userInstallPath, whereas the directory getter above uses
        // appLocalDataLocation.
        install_location.isNullOrEmpty() -> StandardPaths.userInstallPath
        install_location.startsWith("~") -> (StandardPaths.home.absolutePath + install_location.substring(1)).toPath()
        else -> install_location.toPath()
    }
