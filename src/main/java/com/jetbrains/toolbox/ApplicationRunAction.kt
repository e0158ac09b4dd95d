/*
 * Launches a locally installed feed item as a process, choosing how from its package description
 * and the OS. On Mac, start first tries a bundle launch, then falls back by command, then package
 * type (Dmg, Run or Copy), then an error; the startActivate helpers only pass a project path or
 * URL as the sole argument. Every launch ends in executeProcess, which either waits or forks, with
 * the administrator mode taken from the item or its channel settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.logic.toJson
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Processes.RunAsMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {
    /**
     * On Mac a failed bundle launch is only logged, so a package with a command can still run
     * through execute_command; an empty command string counts as no command.
     */
    fun start(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = mapOf()) {
        Logger.info("Starting ${item.feedItem} from ${item.installDir} with command-line parameters $arguments.")
        if (OS.isMac) {
            try {
                dmg_execute(arguments, wait, background, additionalEnvironment)
                return
            } catch (t: Throwable) {
                Logger.info("Cannot execute ${item.applicationDir} as DMG: ${t.message}")
            }
        }
        val type = item.feedItem.`package`
        val command = type.command
        if (command != "") {
            execute_command(command, arguments, wait, additionalEnvironment)
        } else if (type.type == ApplicationPackageType.Dmg) {
            dmg_execute(arguments, wait, background, additionalEnvironment)
        } else if (type.type == ApplicationPackageType.Run || type.type == ApplicationPackageType.Copy) {
            execute_run(arguments, wait, additionalEnvironment)
        } else {
            Logger.error("Cannot execute package: unknown package type to run. ${type.toJson()}")
            errorResult("Package type ${type.type} is unknown")
        }
    }

    fun startActivateFrame() {
        start(emptyList())
    }

    fun startActivateProject(projectPath: String) {
        val fsInfo = File(projectPath)
        if (!fsInfo.exists()) {
            throw Exception("Project not found: $projectPath")
        }
        start(listOf(projectPath))
    }

    fun startActivateProtocol(url: String) {
        start(listOf(url))
    }

    /**
     * Order tried: in background mode, the plist executable is run directly; then the package
     * command under applicationDir, or the plist executable if that file is absent; last,
     * /usr/bin/open on the bundle.
     */
    private fun dmg_execute(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OS.isMac) {
            errorResult("Only Mac OS is supported for 'dmg' package")
        }
        val dir = File(item.installDir)
        if (!dir.exists()) {
            errorResult("Application directory not found: ${dir.canonicalPath}")
        }
        var dotApp: File = dir
        if (item.feedItem.`package`.dotAppIsSubdir) {
            // With dotAppIsSubdir the .app bundle is searched inside the install directory;
            // otherwise the install directory must itself be the bundle.
            dotApp = getMacAppUnderDirectory(dir)
        } else {
            if (!dir.canonicalPath.endsWith(".app")) {
                errorResult("Application directory should have .app extension: ${dir.canonicalPath}")
            }
        }
        Logger.debug("Found executable bundle: $dotApp")

        if (background) {
            val executable = PlistHelper.resolveExecutablePath(item.applicationDir)
            if (executable != null) {
                // Package arguments are added only when the caller passed some, so a plain
                // activation starts the executable with none.
                val argz = if (arguments.isEmpty()) emptyList() else {
                    item.feedItem.`package`.arguments + arguments
                }
                executeProcess(executable, argz, wait, additionalEnvironment)
                return
            }
        }
        if (item.feedItem.`package`.command.isNotEmpty()) {
            val command = item.applicationDir / item.feedItem.`package`.command
            val executable = if (command.exists()) command else PlistHelper.resolveExecutablePath(item.applicationDir)
            if (executable != null) {
                executeProcess(executable, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
                return
            }
        }
        // -n asks open for a new instance, and everything after --args goes to the application,
        // e.g. package args [a] with caller args [p] give open -n X.app --args a p.
        val argz = mutableListOf("-n", dotApp.canonicalPath)
        if (arguments.isNotEmpty()) {
            argz.add("--args")
            argz.addAll(item.feedItem.`package`.arguments)
            argz.addAll(arguments)
        }

        executeProcess(File("/usr/bin/open"), argz, wait, additionalEnvironment)
    }

    private fun execute_command(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        val absoluteExecPath = getPathUnderRootDirectory(File(item.installDir), execPath)

        executeProcess(absoluteExecPath, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
    }

    private fun execute_run(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OS.isWindows) {
            errorResult("Only Windows is supported for 'run' package type")
        }

        val dir = File(item.installDir)
        if (!dir.exists()) {
            errorResult("Application directory not found: ${dir.canonicalPath}")
        }
        val contents = dir.listFiles { f -> f.name.endsWith(".exe") }
        // Exactly one .exe must exist, and a null listing also fails; errorResult does not return,
        // which lets contents be used as non-null below.
        if (contents == null || contents.size != 1) {
            val error = "Too many .exe files: ${contents?.joinToString(", ")}"
            Logger.debug(error)
            errorResult(error)
        }
        val path = contents.first()
        Logger.debug("Found executable: $path")

        executeProcess(path, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
    }

    private fun executeProcess(path: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The executable's parent folder is the working directory; only forked processes consult
        // the administrator setting.
        val workingDir = path.parentFile
        if (wait) {
            Processes.executeProcessAndWait(path, arguments, workingDir, additionalEnvironment)
        } else {
            val runAsAdministrator = isRunAsAdministrator()
            Processes.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAsAdministrator)
        }
    }

    /**
     * The item flag forces administrator mode; otherwise channel settings decide, loaded
     * synchronously via runBlocking, and missing settings mean running as the user.
     */
    private fun isRunAsAdministrator(): RunAsMode {
        if (this.item.runAsAdministrator) {
            return RunAsMode.RunAsAdministrator
        }
        val settings: ChannelSettings? = runBlocking { appSettings.loadChannelSettings(item) }
        if (settings == null) {
            return RunAsMode.RunAsUser
        }
        return if (settings.runAsAdmin) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
    }
}
