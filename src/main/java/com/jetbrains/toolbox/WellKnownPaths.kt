/*
 * Install locations, user-level and system-level, that an implementation supplies.
 */
package com.jetbrains.toolbox

import okio.Path

interface WellKnownPaths {
    val userInstallPath: Path
    val systemInstallPath: Path
}
