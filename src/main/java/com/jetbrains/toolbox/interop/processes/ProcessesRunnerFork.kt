/*
 * Starts a process without waiting for it to finish, with output discarded and stdin closed at
 * once. Administrator mode goes through Win32Integration. Otherwise it polls for up to about five
 * seconds until a visible window appears (Windows only) or the process exits.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import org.tinylog.kotlin.Logger

internal object ProcessesRunnerFork {
  /**
   * The PID counts as alive when a one-millisecond wait for it fails without killing it.
   */
  private fun Long.pidExists() = runCatching {
    Processes.waitForPid(Pid(this), timeoutInMs = 1, killOnTimeout = false)
  }.isFailure

  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: Processes.RunAsMode,
  ) {
    Logger.info { "Executing $path" + "args ('|' as separator): " + arguments.joinToString("|") }

    // Elevated launches skip the environment setup and polling below; the working directory
    // defaults to the executable's folder.
    if (runAs == Processes.RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows) errorResult("Run As Administrator is not supported on non-Windows OS")
      Logger.debug { "Running under elevation $path $arguments in $workingDir" }
      Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
      return
    }

    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
    builder.command(path.path, *arguments.toTypedArray())
    builder.directory(workingDir)
    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
    builder.redirectError(ProcessBuilder.Redirect.DISCARD)
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    val process = runCatching { builder.start() }.getOrElse {
      Logger.error(it) { "Failed to start process $path with ${arguments}. ${it.message}" }
      errorResult("Creating process failed")
    }

    process.outputStream.close()
    val pid = process.pid()

    Logger.info { "Process $path with $arguments successfully started with PID: $pid" }

    var waitForFinishedMs = 5000L
    val pollingMs = 100L
    // The budget drops from 5000 to 0 in 100 ms steps, giving up to 51 checks.
    while (waitForFinishedMs >= 0) {

      if (OS.isWindows && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug { "Found at least one visible window for PID: $pid" }
        return
      }

      // Logs an early exit; no error is reported.
      if (!pid.pidExists()) {
        Logger.warn { "Process exited in less than ${waitForFinishedMs}ms, PID:$pid" }
        return
      }

      Thread.sleep(pollingMs)
      waitForFinishedMs -= pollingMs
    }

    if (OS.isWindows) {
      Logger.warn { "No visible windows where found in${waitForFinishedMs}ms for PID:$pid" }
    }
  }
}
