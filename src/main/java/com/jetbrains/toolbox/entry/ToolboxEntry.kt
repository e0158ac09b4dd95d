/*
 * Sets up tinylog logging from the command line, records startup diagnostics, then builds the
 * application services. All configuration is set before the first log call, because tinylog stops
 * accepting configuration once logging has started. After a banner, the OS and JRE, the executable
 * path and the sorted environment with sensitive values masked are logged. Any failure returns
 * null, and the process entry point then exits with status 1.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import com.jetbrains.toolbox.interop.logsDirectory
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import kotlin.text.Regex
import kotlin.text.RegexOption

object ToolboxEntry {
    @JvmStatic
    @Suppress("SpellCheckingInspection")
    fun startToolbox(args: Array<String>): AppNativeApi? {
        try {
            val commandLine = CommandLine(args)

            val logfileSizeLimit = "5mb"
            Configuration.set("writer1", "file with backup")
            // Debug runs lower the file log to debug level; otherwise only info and above reach
            // the file.
            Configuration.set("writer1.level", if (commandLine.isDebug()) "debug" else "info")
            Configuration.set("writer1.size", logfileSizeLimit)
            Configuration.set(
                "writer1.format",
                System.getProperty("TOOLBOX_VERSION") + " {pid}" +
                        " {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=13} {class-name|size=25} {message}"
            )
            // Logs are appended to toolbox.log in the logs directory in UTF-8, so each run adds to
            // the same file.
            Configuration.set("writer1.file", (logsDirectory / "toolbox.log").absolutePath)
            Configuration.set("writer1.charset", "UTF-8")
            Configuration.set("writer1.append", "true")

            // Exceptions escaping any thread go to the log instead of being lost.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> Logger.error(e) }

            // The console writer has to be added here, before the first Logger call below freezes
            // the configuration.
            if (commandLine.isDebug()) {
                Configuration.set("writer2", "console")
                // Snapshot builds print only the time; other builds prefix the version and process
                // id, and ANSI escape codes colour the console output.
                val prefix = if (Build.isSNAPSHOT) "{date:HH:mm:ss.SSS}" else "${System.getProperty("TOOLBOX_VERSION")} \u001b[37m{pid}\u001b[0m {date:yyyy-MM-dd HH:mm:ss.SSS}"
                Configuration.set("writer2.format", "$prefix \u001b[1m{level|size=5}\u001b[0m \u001b[34m{thread|size=13}\u001b[0m \u001b[1m{class-name|size=25}\u001b[0m {message}")
                Configuration.set("writer2.level", "debug")
            }

            Logger.info("===========================================================")
            Logger.info("${Build.applicationFullNameVersion} is starting")

            val os = System.getProperty("os.name")
            // Falls back to an empty string if reading the property throws.
            val jre =
                try {
                    System.getProperty("java.runtime.version")
                } catch (ex: Throwable) {
                    ""
                }

            Logger.info("OS: $os, JRE: $jre")
            Logger.info("Executable: ${OS.applicationExecutable.absolutePath}")

            Logger.info("=== Environment variables ===")

            // Names containing SECRET, PASSWORD, PASSWD, TOKEN, KEY, CREDENTIAL or AUTH, in any case,
            // are logged with the value masked.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD|PASSWD|TOKEN|KEY|CREDENTIAL|AUTH", RegexOption.IGNORE_CASE)

            try {
                // Sorting by name keeps the dump order stable; for example GITHUB_TOKEN matches
                // TOKEN and is masked, while PATH is printed in full.
                System.getenv().toSortedMap().forEach {
                    if (sensitiveVariableRE.containsMatchIn(it.key)) {
                        Logger.info("[sensitive] ${it.key} = ******")
                    } else {
                        Logger.info("${it.key} = ${it.value}")
                    }
                }
            } catch (t: Throwable) {
                // A failure while dumping the environment is logged and startup continues.
                Logger.error(t)
            }

            Logger.info("=== end of environment variables ===")

            val toolboxServices = try {
                createToolboxServices(commandLine)
            } catch (t: Throwable) {
                Logger.error(t, "Failed to create services: ${t.message}")
                // A failed service build ends startup with null after logging its cause.
                return null
            }

            Logger.info("API initialized!")

            return toolboxServices
        } catch (t: Throwable) {
            // Last moment catch. It gives a chance to explain what happened, due to losing all messages.
            t.printStackTrace()
            // Reached when even logging setup fails, so the trace goes to standard error instead.
            return null
        }
    }
}
