/*
 * Records an installed tool's path, short name, hive, wave and two private version numbers.
 */
package com.jetbrains.toolbox

import java.io.File

internal data class InstalledDotNetTool(val path: File, private val vsVersion: Int, private val vsVersionMinor: Int, val shortName: String, val hive: String, val wave: Int) {
}
