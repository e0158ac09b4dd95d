/*
 * Starts a tool on Windows. A configured command takes precedence. Otherwise, Run and Copy
 * packages launch the single .exe found directly in the installation folder, and other package
 * types launch nothing.
 */
package com.jetbrains.toolbox.managers.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.interop.Processes
import okio.FileSystem
import org.tinylog.kotlin.Logger

class WindowsToolLauncher(
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    override val processes: Processes = Processes,
) : ToolLauncher {

    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters) {
        if (toolParameters.command != null)
            executeCommand(toolParameters = toolParameters, processParameters = processParameters)
        else when (toolParameters.packageType) {
            ApplicationPackageType.Run,
            ApplicationPackageType.Copy,
            -> {
                val applicationDirectory = toolParameters.installationFolder
                if (!fileSystem.exists(applicationDirectory)) {
                    errorResult("Application directory not found: $applicationDirectory")
                }

                // Only direct children of the folder are listed, and the suffix test is
                // case-sensitive, so a file named APP.EXE is not matched.
                val executables = fileSystem.list(applicationDirectory).filter { it.toFile().name.endsWith(".exe") }

                // Exactly one match is required, so both zero and several matches go to
                // errorResult.
                if (executables.size != 1) {
                    val message = "Too many .exe files: ${executables.joinToString(separator = ", ")}"
                    Logger.debug(message)
                    errorResult(message)
                }

                val executable = executables.first()
                Logger.debug("Found executable: $executable")
                // Tool arguments come first, so tool [-a] plus process [-b] gives [-a, -b].
                executeProcess(
                    file = executable.toFile(),
                    processParameters = processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments),
                )
            }

            else -> {}
        }
    }
}
