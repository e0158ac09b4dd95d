/*
 * Windows implementation of the OS integration hooks: installing and uninstalling, the Start menu
 * shortcut, autorun, jetbrains protocol registration, opening files, URLs and proxy settings, and
 * editing the user PATH. Installation copies the running application directory into a timestamped
 * sibling of the bin directory under the local app data location. It swaps that copy in by
 * renames, with retries and rollback, records the version and size in the uninstall registry key,
 * and then launches the product. Most system changes are delegated to Win32Integration, and every
 * registry write shown targets HKCU.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

@Suppress("DEPRECATION")
class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {

    /**
     * The installTarget argument is not consulted. The product is started from binDir whether or
     * not installation succeeded, and only afterwards is a failure reported through errorResult.
     */
    override fun install(installTarget: String) {
        val isUpdated = try {
            installToBinDirectoryWindowsImpl(binDir)
            true
        } catch (t: Throwable) {
            Logger.error(t, "Failed to install application: ${t.message}")
            false
        }
        runProduct(binDir, isUpdated)
        if (!isUpdated) {
            errorResult("Failed to install")
        }
    }

    private val binDir get() = StandardPaths.appLocalDataLocationFile / "bin"

    override fun uninstall() {
        Win32Integration.removeStartMenuShortcut()
        Win32Integration.removeAutoRunEntry()
        Win32Integration.unregisterProtocolHandler("jetbrains")

        Win32Integration.deleteRegKey(Win32Registry.Hive.HKCU, """Software\JavaSoft\Prefs\JetBrains\jetprofile""")
        Win32Integration.deleteRegKey(Win32Registry.Hive.HKCU, """Software\JavaSoft\Prefs\JetBrains\privacy_policy""")
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // Snapshot builds and debug runs leave the shortcut, protocol handler and autorun
        // untouched.
        if (!Build.isSNAPSHOT && !commandLine.isDebug()) {
            Win32Integration.ensureStartMenuShortcut()
            Win32Integration.registerProtocolHandler("jetbrains", OS.applicationExecutable)
            ensureAutorun(runOnStartup)
        }
    }

    override fun ensureAutorun(enabled: Boolean) {
        // Only snapshot builds are excluded here, so a direct call during a debug run still
        // changes the autorun entry.
        if (Build.isSNAPSHOT) return

        if (enabled) {
            Win32Integration.ensureAutoRunEntry()
        } else {
            Win32Integration.removeAutoRunEntry()
        }
    }

    override fun openFile(filename: String) {
        val canonicalPath = File(filename).canonicalPath
        Win32Integration.openExplorerAndSelect(canonicalPath)
    }

    /**
     * The empty "" is the window-title argument of start, so the quoted URL is taken as the
     * target. If the URL contains a quote, or the command reports failure, the base implementation
     * is used instead.
     */
    override fun openUrl(url: String) {
        // A double quote would break out of the quoted cmd argument
        if (!url.contains('"') && OSIntegrationManagerImpl.tryRunSystemExecutable(
                "cmd",
                "/c",
                "start \"\" \"$url\""
            )
        ) {
            return
        }

        Logger.info("Failed to use 'cmd /c start' to open $url, trying to find browser executable")
        super.openUrl(url)
    }

    override fun getFileManagerName() = "Explorer"

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager
    ): OSLinks {
        return OSLinksWindows("JetBrains Toolbox", channelSettings)
    }

    override fun openSystemProxySettings() {
        val controlPanel = StandardPaths.findExecutable("control")
        if (controlPanel == null) {
            Logger.warn("Can not find Control Panel executable")
            return
        }
        // Runs control as the current user without waiting for it. When control cannot be found,
        // the method only logs a warning.
        Processes.forkProcessNoWait(controlPanel, listOf("inetcpl.cpl,,4"), null, runAs = Processes.RunAsMode.RunAsUser)
    }

    @Suppress("UNREACHABLE_CODE")
    private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
        val newBinDir = bin
        val binDirPath = bin.absolutePath

        Logger.info("Update: installing application from ${StandardPaths.applicationDir} to $binDirPath")

        // Both names append the current epoch second to the bin path, as in bin.new1700000000. On
        // a later run, the orphan cleanup below matches these names by their bin.new or bin.old
        // prefix.
        val binNew = File("$binDirPath.new${Instant.now().epochSecond}")
        val binOld = File("$binDirPath.old${Instant.now().epochSecond}")

        try {
            // delete orphan bin.new and bin.old dirs
            val oldBins = (bin.parentFile.listFiles { _: File?, name: String ->
                name.startsWith("bin.new", ignoreCase = false) || name.startsWith(
                    "bin.old",
                    ignoreCase = false
                )
            } ?: emptyArray())

            oldBins.forEach {
                it.deleteRecursively()
            }
        } catch (t: Throwable) {
            // A failed cleanup is only logged and does not stop the update.
            Logger.warn(t)
        }

        val errorMessagePrefix = "Terminating update"

        try {
            StandardPaths.applicationDir.copyRecursively(binNew)
        } catch (t: Throwable) {
            errorResult("$errorMessagePrefix: ${t.message}", t)
        }

        if (bin.exists()) {
            var success = false
            // Makes up to five attempts, pausing one second after each failure. The pause is
            // skipped once a move succeeds.
            for (i in 1..5) {
                try {
                    moveFile(bin, binOld)
                    success = true
                    break
                } catch (t: Throwable) {
                    Logger.warn("Failed to move bin -> bin.old (attempt #$i): ${t.message}")
                }
                Thread.sleep(1000)
            }

            if (!success) {
                errorResult("Update: unable to rename ${bin.absolutePath} to ${binOld.absolutePath}, terminating update")
            }
        }

        var success = false
        for (i in 1..5) {
            try {
                moveFile(binNew, bin)
                success = true
                break
            } catch (t: Throwable) {
                Logger.warn("Failed to move bin.new -> bin (attempt #${i}): ${t.message}")
            }
            Thread.sleep(1000)
        }

        // If the new directory cannot take the place of bin, the old one is moved back with the
        // same retries before the update is reported as failed.
        if (!success) {
            for (i in 1..5) {
                try {
                    moveFile(binOld, bin)
                    break
                } catch (t: Throwable) {
                    Logger.warn("Failed to move bin.old -> bin (attempt #${i}): ${t.message}")
                }
                Thread.sleep(1000)
            }
            errorResult("Update: unable to rename ${binNew.absolutePath} to ${bin.absolutePath}, terminating update")
        }

        try {
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Toolbox""",
                "DisplayVersion",
                Build.buildNumber.toString()
            )
            // EstimatedSize is in whole KiB from integer division, so an unknown size or a
            // directory under 1024 bytes gives 0, and the value is then not written. Registry
            // errors here are only logged.
            val info: DirectoryInfo? = FileUtil.directorySize(bin)
            val size = (info?.size ?: 0L) / 1024
            if (size > 0) {
                Win32Integration.writeRegValue(
                    Win32Registry.Hive.HKCU,
                    """SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Toolbox""",
                    "EstimatedSize",
                    "$size"
                )
            }
        } catch (t: Throwable) {
            Logger.info(t)
        }

        // The previous installation is removed only after the new one is in place.
        binOld.deleteRecursively()

        Logger.info("Update: successfully updated $newBinDir, restarting from it")
        return true
    }


    override fun addLocationToPath(pathEntry: File): Boolean {
        val locationToAdd = pathEntry.absolutePath

        // A missing Path value counts as empty, and the method returns true whether or not it
        // writes.
        val userPath = Win32Integration.readRegValue(Win32Registry.Hive.HKCU, "Environment", "Path") ?: ""
        val newUserPath = appendToPath(userPath, locationToAdd)
        if (newUserPath == null) {
            Logger.debug("The `${pathEntry}` location is already in the user PATH (`${userPath}`)")
            return true
        }

        Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, "Environment", "Path", newUserPath)
        Logger.debug("The `${pathEntry}` location is added to the user PATH (`${userPath}`)")
        return true
    }

    companion object {
        /**
         * Returns null when newEntry is already present, compared case-insensitively, so C:\Tools
         * matches c:\tools. Otherwise, empty elements are dropped and every element gets a
         * trailing separator; taking ';' as the separator, "a;;b" plus "c" gives "a;b;c;".
         */
        internal fun appendToPath(oldPath: String, newEntry: String): String? {
            val pathElements = oldPath.split(StandardPaths.pathSeparator)
            val alreadyAdded = pathElements.any { it.equals(newEntry, true) }
            if (alreadyAdded) {
                return null
            }
            return (pathElements + newEntry)
                .filter { it.isNotEmpty() }
                .joinToString("") {
                    "$it${StandardPaths.pathSeparator}"
                }
        }
    }
}
