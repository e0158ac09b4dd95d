package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsPathResolver
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.div
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

/**
 * Internal implementation used by OsShellScriptsManagerImpl
 */
class OsShellScriptsPathResolverImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val shellEnvironment: ShellEnvironment
) : OsShellScriptsPathResolver {
   /**
    * Directories this instance added to PATH. They count as on PATH even when
    * shellEnvironment.path does not list them.
    */
   private val addedPaths = mutableListOf<File>()

    private fun currentResolvedPaths() =
        shellEnvironment.path.split(StandardPaths.pathSeparator)
            .map { it.trim() }.map { File(it) } + addedPaths

    /**
     * An empty path is Valid. A leading "~" is expanded. The checks run in order: exists,
     * directory, writable, on PATH. PATH matching ignores case only on Windows.
     */
    override fun validateShellPath(absolutePath: String): ShellScriptsPathValidationResults {
        if (absolutePath.isEmpty()) return ShellScriptsPathValidationResults.Valid
        val path = if (absolutePath.startsWith("~")) getFullPath(absolutePath) else absolutePath
        val file = File(path)
        if (!file.exists()) return ShellScriptsPathValidationResults.NotExists
        val isInPath = currentResolvedPaths().any { it.absolutePath.equals(path, OS.isWindows) }
        return when {
            !file.isDirectory -> ShellScriptsPathValidationResults.NotDirectory
            !Files.isWritable(file.toPath()) -> ShellScriptsPathValidationResults.NotWritable
            !isInPath -> ShellScriptsPathValidationResults.NotInPath
            else -> ShellScriptsPathValidationResults.Valid
        }
    }

    /**
     * Get default path, suggestion for the UI and directory that should be added to path (if possible).
     */
    override val defaultPath: File
        get() {
            // /usr/local/bin is used only on macOS, and only when it exists and is writable.
            // Everywhere else scripts go to "scripts" under the app local data directory.
            val usrLocalBin = File("/usr/local/bin")
            return if (OS.isMac && usrLocalBin.exists() && usrLocalBin.canWrite()) {
                usrLocalBin
            } else {
                StandardPaths.appLocalDataLocationFile / "scripts"
            }
        }

    override fun shellScriptsLocation(setting: SelfSettings): String {
        return setting.shellScripts.location ?: this.defaultPath.absolutePath
    }

    /**
     * Get path to generate links into.
     * - If user has not enabled shell scripts, it is null.
     * - If user has enabled shell scripts and not changed location, user should get "default" location.
     * - If user has enabled shell scripts and changed location to default, user should get that location.
     * - If user has enabled shell scripts and changed location to custom, user should get that location.
     */
    override fun getShellLinksFolderOrDefault(setting: SelfSettings): String? {
        if (!setting.shellScripts.enabled) return null
        val location = setting.shellScripts.location
        // Null and empty locations both mean the default directory.
        if (location.isNullOrEmpty()) return this.defaultPath.absolutePath
        if (location.startsWith("~")) return getFullPath(location)
        return location
    }

    override fun addDefaultPath() {
        val pathToAdd = this.defaultPath
        // A failed mkdirs is only logged and adding to PATH is still tried. The directory is
        // recorded only when addLocationToPath returns true.
        val addedByUs = if (currentResolvedPaths().contains(pathToAdd)) {
            false
        } else {
            if (!pathToAdd.exists() && !pathToAdd.mkdirs()) {
                Logger.warn("Could not create default scripts directory: ${pathToAdd.absolutePath}")
            }
            osIntegrationManager.addLocationToPath(pathToAdd)
        }
        if (addedByUs) addedPaths.add(pathToAdd)
    }

    private fun getFullPath(location: String): String {
        // Only the leading "~" is dropped, so "~/bin" becomes the home directory plus "bin".
        // "~other" becomes home/other, not another user's home.
        val relativeToHome = location.substring(1)
        val path = "${StandardPaths.home.absolutePath}${StandardPaths.separator}$relativeToHome"
        return Paths.get(path).normalize().toString()
    }
}
