/*
 * Implements desktop integration shared by all supported operating systems. It covers install and
 * uninstall at startup, autorun, opening files, URLs and logs, finding old versioned directories,
 * adding PATH exports to shell profiles, relaunching the app and clipboard access. Subclasses
 * supply install, uninstall, autorun, file opening, activation links and profile files, and the
 * companion factory picks the subclass from the OS flags. Most open operations end in openFile or
 * in tryRunSystemExecutable, and failures are mostly logged rather than thrown.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.regex.Pattern

abstract class OSIntegrationManagerImpl(protected val commandLine: CommandLine, private val logFile: File) :
    OSIntegrationManager {

    /**
     * The system clipboard is fetched on first use only, so AWT's toolkit is not touched until a
     * clipboard method runs.
     */
    private val clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

    abstract fun install(installTarget: String)

    abstract fun uninstall()

    open fun ensureOSIntegration(runOnStartup: Boolean) {
        // Snapshot builds and debug runs return here and leave autorun as it is.
        if (Build.isSNAPSHOT || commandLine.isDebug()) return
        ensureAutorun(runOnStartup)
    }

    abstract fun ensureAutorun(toEnable: Boolean)

    abstract fun openFile(filename: String)

    /**
     * Editing reuses openUrl, so the path is handed to the first browser executable found.
     */
    override fun editFile(path: String) {
        openUrl(path)
    }

    override fun openEventLog(eventLogFile: String) {
        openPath(eventLogFile)
    }

    override fun openUrl(url: String) {
        // Browsers are tried in this order and the first one found is launched; success means the
        // process was forked, not that the page loaded.
        val browsers = listOf("google-chrome", "firefox", "mozilla")
        for (browser in browsers) {
            if (tryRunSystemExecutable(browser, url)) return
        }
        Logger.error("Didn't find any executable to handle $url")
    }

    abstract fun createActivationHandler(
        reportErrorOnTerminalShell: ChannelSettingsManagerBase,
        handler: SettingsManager
    ): com.jetbrains.toolbox.OSLinks

    /**
     * Any exception from the subclass's openFile is logged and not rethrown.
     */
    override fun openLogFile() {
        try {
            openFile(logFile.absolutePath)
        } catch (e: Exception) {
            Logger.error(e, "Can't open log file, skipping")
        }
    }

    /**
     * Turns a pattern such as "/opt/Tool*" into the directory "/opt" and the regex
     * \QTool\E([0-9.]+), which matches "Tool1.2" and captures "1.2". It returns null when the last
     * '*' is not the final character, when there is no file name or parent, or when expanding
     * variables throws.
     */
    private fun processPattern(pattern: String): Pair<File, Regex>? {
        val i = pattern.lastIndexOf('*')
        if (i != pattern.length - 1) {
            Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $pattern")
            return null
        }

        // The quoted name keeps characters such as '.' literal, and only the part after it is
        // treated as the version.
        val s = pattern.substring(0, pattern.length - 1)
        val patternAsPath = File(s).toPath()
        val filename = patternAsPath.fileName?.toString() ?: run {
            Logger.debug("Malformed directory pattern $pattern, no filename")
            return null
        }

        val parentName = patternAsPath.parent?.toString() ?: run {
            Logger.debug("Malformed directory pattern $pattern, no parent")
            return null
        }

        try {
            val path = expandEnvironmentVariables(parentName)

            return Pair(File(path), """${Pattern.quote(filename)}([0-9.]+)""".toRegex())
        } catch (e: Exception) {
            Logger.debug("Malformed directory pattern $pattern", e)
            return null
        }
    }

    /**
     * For each usable pattern it lists the readable parent directory and keeps subdirectories
     * whose whole name matches, paired with the captured version. Bad patterns and missing or
     * unreadable directories add nothing, and order follows listFiles.
     */
    override fun getOldPaths(oldPaths: List<String>): List<Pair<String, File>> =
        oldPaths.flatMap { pattern ->
            val (path, regex) = processPattern(pattern) ?: return@flatMap emptyList<Pair<String, File>>()
            path.takeIf { it.exists() && it.isDirectory && it.canRead() }?.listFiles()?.filter { it.isDirectory }
                ?.mapNotNull { file ->
                    regex.matchEntire(file.name)?.groups?.get(1)?.value?.let { version ->
                        Pair(version, file)
                    }
                } ?: emptyList()
        }

    /**
     * Adds the pattern "<home><sep>.<directory>*" to the given ones, then checks two layouts under
     * each match for the recent-projects file and returns only paths that exist.
     */
    override fun getOldConfigPaths(paths: List<String>, configuration: IntelliJConfiguration): List<String> {
        val directoryPattern = ".${configuration.directory}"
        val oldPattern = StandardPaths.home.absolutePath + StandardPaths.separator + directoryPattern + "*"
        val recentProjectsFilename = configuration.recentProjectsFilename
        // The home-directory form ".<directory>*" is searched as well.
        return getOldPaths(paths + oldPattern).flatMap { (_, file) ->
            listOf(
                file / "config" / "options" / recentProjectsFilename,
                file / "options" / recentProjectsFilename
            )
        }.map { it.absolutePath }.filter { File(it).exists() }
    }

    /**
     * Returns false when the log is missing or openFile throws anything, and true only after
     * openFile returns.
     */
    override fun locateToolLogFile(toolDir: File, logName: String): Boolean {
        val logFile = toolDir / logName
        if (!logFile.exists()) return false
        try {
            openFile(logFile.absolutePath)
        } catch (t: Throwable) {
            Logger.error(t, t.message ?: "Failed to locate the tool log file: ${logFile.absolutePath}")
            return false
        }
        return true
    }

    override fun openPath(path: String) {
        try {
            // Environment variables are expanded before the path reaches the subclass's opener.
            openFile(expandEnvironmentVariables(path))
        } catch (e: Exception) {
            Logger.error(e, "Can't open path, skipping")
        }
    }

    /**
     * Uninstall mode is checked before install mode, and both return true. Otherwise OS
     * integration runs, and the result is true if it raised
     * ExitAfterStartupTaskPerformedException, else the integrate-into-system flag.
     */
    fun performStartupTasks(settingsManager: SettingsManager): Boolean {
        if (commandLine.isUninstallMode()) {
            Logger.info("Uninstalling")
            uninstall()
            openUrl("https://www.jetbrains.com/toolbox-app/uninstall/")
            return true
        } else if (commandLine.isInstallMode()) {
            Logger.debug("Installing pid: ${OS.PID}")
            // The 5-second pause happens only on Windows when a positive pid to wait for was
            // given.
            if (commandLine.getWaitForPid() > 0L && OS.isWindows) {
                Logger.info("Waiting additional 5 seconds to let OS unblock files")
                Thread.sleep(5000L)
            }

            val installTargetPath = commandLine.getInstallTarget()
            Logger.info("Installing to $installTargetPath...")

            try {
                install(installTargetPath)
            } catch (t: Throwable) {
                Logger.error("Failed to install Toolbox App update ${t.message}")
                // A failed install turns automatic updates off through an atomic update of the
                // settings flow, and the method still returns true.
                settingsManager.settings.update { settings ->
                    settings.copy(update = settings.update.copy(enabled = false))
                }
            }

            Logger.debug("Returning true, pid: ${OS.PID}")
            return true
        }

        try {
            ensureOSIntegration(settingsManager.settings.value.autostart)
        } catch (e: OSIntegrationManagerImpl.ExitAfterStartupTaskPerformedException) {
            Logger.info(e.message)
            return true
        }

        return commandLine.isIntegrateIntoSystem()
    }

    fun onSettingsChange(settingsManager: SettingsManager) {
        // Reapplies autorun from the current settings value, ignoring snapshot and debug checks.
        ensureAutorun(settingsManager.settings.value.autostart)
    }

    /**
     * The default has no profiles, so addLocationToPath returns false unless a subclass lists
     * some.
     */
    protected open fun profileFiles(): List<File> {
        return emptyList()
    }

    protected fun File.ifExists(): File? {
        return if (exists()) this else null
    }

    /**
     * Appends one export line to each usable profile. An existing profile is skipped if it is not
     * writable, not a regular file, a symlink or unreadable. If it already has the line, the
     * method returns true at once without checking the other profiles. A missing profile is
     * created with empty prior contents. Returns true if at least one profile was written.
     */
    override fun addLocationToPath(pathEntry: File): Boolean {
        val lineToAdd = "export PATH=\"\$PATH:${pathEntry.absolutePath}\""
        var atLeastOneProfileUpdated = false
        for (profileFile in profileFiles()) {
            val contents: String
            if (profileFile.exists()) {
                if (!profileFile.canWrite()) {
                    Logger.debug("The profile file $profileFile is not writable, skipping")
                    continue
                }
                if (!profileFile.isFile) {
                    Logger.debug("The profile file $profileFile is not regular file, skipping")
                    continue
                }
                if (Files.isSymbolicLink(profileFile.toPath())) {
                    Logger.warn("The profile file $profileFile is a symbolic link, skipping")
                    continue
                }
                try {
                    contents = profileFile.readText()
                } catch (e: Exception) {
                    Logger.warn(e, "Cannot read from $profileFile")
                    continue
                }
                // Only an exact whole-line match counts; for /opt/bin the line is export
                // PATH="$PATH:/opt/bin".
                if (lineToAdd in contents.lineSequence()) return true
                val backupFile = File("${profileFile.absolutePath}.bak")
                // The original is moved to "<name>.bak" so its contents survive, and the path is
                // then free for createNewFile below.
                if (!profileFile.renameTo(backupFile)) {
                    Logger.debug("Couldn't back up ${profileFile.absolutePath} to ${backupFile.absolutePath}")
                    continue
                }
            } else {
                contents = ""
            }
            if (!profileFile.createNewFile()) {
                Logger.debug("Couldn't create ${profileFile.absolutePath}")
                continue
            }
            Logger.info("Adding ${pathEntry.absolutePath} to PATH in $profileFile")
            try {
                // The old contents come first, then a marker comment and the export line, each set
                // off by blank lines.
                profileFile.writeText("$contents\n\n# Added by Toolbox App\n$lineToAdd\n\n")
            } catch (e: IOException) {
                Logger.debug(e, "Couldn't write to ${profileFile.absolutePath}")
                continue
            }
            // This is set only when the write succeeded.
            atLeastOneProfileUpdated = true
        }
        return atLeastOneProfileUpdated
    }

    /**
     * Deletes the UI log files and the cef-data and cef-cache directories, ignoring errors. It
     * then forks the executable named like the current app's from bin, with bin as working
     * directory, and returns true.
     */
    fun runProduct(bin: File, isUpdated: Boolean): Boolean {
        try {
            (logsDirectory / "toolbox-ui.log").delete()
            (logsDirectory / "toolbox-ui.log.zip").delete()
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to delete toolbox-ui.log")
        }

        try {
            (StandardPaths.appLocalDataLocationFile / "cef-data").deleteRecursively()
            (StandardPaths.appLocalDataLocationFile / "cef-cache").deleteRecursively()
        } catch (t: Throwable) {
            // Failing to clear the browser data directories is ignored
        }

        val name = OS.applicationExecutable.name
        val exe = bin / name
        Logger.info("Launching $exe")

        // With pid 1234 and isUpdated true this gives "--wait-for-pid", "1234",
        // "--update-successful"; minimize and debug flags are then added from this process's
        // command line.
        val args = mutableListOf(
            "--wait-for-pid",
            OS.PID.toString(),
            when (isUpdated) {
                true -> "--update-successful"
                false -> "--update-failed"
            }
        )
        if (commandLine.isMinimize()) {
            args.add("--minimize")
        }
        if (commandLine.isDebug()) {
            args.add("--debug")
        }

        val errorMessagePrefix = "startup failed"
        try {
            Processes.forkProcessNoWait(exe, args, bin, runAs = Processes.RunAsMode.RunAsUser)
        } catch (t: Throwable) {
            // A launch failure is passed to errorResult with the "startup failed" prefix and the
            // exception.
            errorResult("$errorMessagePrefix: ${t.message}", t)
        }
        Logger.info("successfully started $exe")
        return true
    }

    /**
     * AWT's getData throws UnsupportedFlavorException when the clipboard holds no text.
     */
    override fun getFromClipboard(): String = clipboard.getData(DataFlavor.stringFlavor) as String

    override fun setToClipboard(data: String) {
        val contents = StringSelection(data)
        // The selection is also its own ClipboardOwner, so no separate owner object is needed.
        clipboard.setContents(contents, contents)
    }

    /**
     * It extends Throwable directly, so catch blocks for Exception elsewhere in this class do not
     * catch it.
     */
    class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

    companion object {
        /**
         * Windows is checked first, then Linux, then Mac; any other OS throws
         * IllegalStateException through error.
         */
        fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl {
            return when {
                OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
                OS.isLinux -> OSIntegrationManagerLinux(commandLine, logFile)
                OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
                else -> error("Unknown OS")
            }
        }

        /**
         * Returns false only when the executable is not found. It forks the process with the
         * application directory as working directory, and errors from forking propagate.
         */
        fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
            val path = StandardPaths.findExecutable(executable) ?: run {
                Logger.error("Cannot find system executable for $executable")
                return false
            }

            Processes.forkProcessNoWait(path, args.toList(), StandardPaths.applicationDir)
            return true
        }

        fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String): Boolean {
            val path = StandardPaths.findExecutable(executable) ?: run {
                Logger.error("Cannot find system executable for $executable")
                return false
            }

            // The working directory is the filesystem root instead of the application directory.
            val cwd = File("/" )
            Processes.forkProcessNoWait(path, args.toList(), cwd)
            return true
        }
    }

}
