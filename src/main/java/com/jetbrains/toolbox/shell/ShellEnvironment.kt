/*
 * Holds a PATH value that starts as the process's own PATH and, on macOS, is replaced in the
 * background by the PATH that the user's login shell prints. init launches a coroutine in this
 * class's scope that waits initialDelay, then runs the shell through the injected ProcessBuilder
 * and reads its stdout under executionTimeout. A missing SHELL, a start failure or a timeout
 * leaves the earlier path in place.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ShellEnvironment(
    systemPath: String = System.getenv("PATH") ?: "",
    private val processBuilder: ProcessBuilder = ProcessBuilder(),
    private val initialDelay: Duration = 5.seconds,
    private val executionTimeout: Duration = 60.seconds,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : CoroutineScope {

    /**
     * Set only inside this class; keeps the system PATH until a shell read returns a value.
     */
    var path: String = systemPath
        private set

    fun init() {
        if (OS.isMac) {
            launch {
                delay(initialDelay)

                Logger.debug("Starting getPathVarViaShell from: ${OS.PID}")
                // A null result from the shell read keeps the current value.
                path = getPathVarViaShell() ?: path
            }
        }
    }

    // Reads PATH as seen by the user's login shell
    private fun getPathVarViaShell(): String? {
        Logger.debug("Path variables started from: ${OS.PID}")

        // With no SHELL variable there is no shell to run, so null is returned and the caller
        // keeps its PATH.
        val shellType = System.getenv("SHELL") ?: return null

        processBuilder
            .command(shellType, "-l", "-i", "-c", "echo -n \$PATH")
            .directory(StandardPaths.home)
            .apply {
                environment().apply {
                    put("DISABLE_AUTO_UPDATE", "true")
                    put("INTELLIJ_ENVIRONMENT_READER", "true")
                }
            }
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectInput(ProcessBuilder.Redirect.PIPE)

        val variablesOutput = try {
            processBuilder.start().apply {
                // Closing stdin gives the shell end-of-input, so nothing it reads from stdin can
                // block.
                outputStream.close()
            }.getEnvVars()
        } catch (e: Exception) {
            Logger.warn(e, "Could not receive env variables in process: ${OS.PID}")
            return null
        }

        variablesOutput.let {
            Logger.info("PATH used by $shellType: $it")
            return it
        }
    }

    private fun Process.getEnvVars(): String = runBlocking(Dispatchers.IO) {
        try {
            val pid = this@getEnvVars.pid()
            Logger.debug("getEnvVars started from: ${OS.PID}, process: $pid")

            val envData = this@getEnvVars.inputStream.use { stream ->
                val deferredResult = async {
                    stream.readAllBytes().decodeToString()
                }
                try {
                    Logger.debug("getEnvVars waiting for timeout :${OS.PID}, process: $pid")
                    withTimeout(executionTimeout) {
                        deferredResult.await()
                    }
                } finally {
                    Logger.debug("Cancelling getEnvVars waiting for timeout :${OS.PID}, process: $pid")
                    deferredResult.cancel()
                    Logger.debug("Cancelled getEnvVars: ${OS.PID}, process: $pid")
                }
            }
            return@runBlocking envData
        } finally {
            Logger.debug("Destroying getEnvVars: ${OS.PID}")
            // Runs even on timeout, so no shell outlives the read.
            this@getEnvVars.destroyForcibly()
        }
    }

    companion object
}
