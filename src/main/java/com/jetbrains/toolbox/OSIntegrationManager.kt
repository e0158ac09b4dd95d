/*
 * Declares the desktop operations the app needs from each platform: opening URLs, paths and logs
 * in native tools, clipboard access, proxy settings, finding old install and config paths, and
 * adding a directory to PATH.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.IntelliJConfiguration
import java.io.File

interface OSIntegrationManager {
    fun openUrl(url: String)
    fun openLogFile()
    fun locateToolLogFile(toolDir: File, logName: String = "idea.log"): Boolean
    fun openPath(path: String)
    fun openEventLog(eventLogFile: String)
    fun editFile(path: String)
    fun getFileManagerName(): String
    fun setToClipboard(data: String)
    fun getFromClipboard(): String
    fun openSystemProxySettings()
    fun getOldPaths(oldPaths: List<String>): List<Pair<String, File>>
    fun getOldConfigPaths(paths: List<String>, configuration: IntelliJConfiguration): List<String>
    fun addLocationToPath(pathEntry: File): Boolean
}
