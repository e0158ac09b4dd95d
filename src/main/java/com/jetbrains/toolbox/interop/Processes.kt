package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Processes helper
 */
object Processes {
    /**
     * how a forked process is run, see [forkProcessNoWait]
     */
    enum class RunAsMode {
        RunAsUser,
        RunAsAdministrator
    }


    /**
     * executes a new process and waits until it finishes, then returns
     * this method returns unit, since we don't need the process output here
     * @param path process executable file
     * @param arguments process arguments
     * @param workingDir process working dir (can be null, in that case current app cwd will be used)
     * @param additionalEnvironment additional env. variables that will be passed to the process
     * @param timeout max time in ms to wait for a process to finish
     */
    fun executeProcessAndWait(path: File,
                              arguments: List<String>,
                              workingDir: File? = null,
                              additionalEnvironment: Map<String, String> = emptyMap(),
                              timeout: Long = 1200000L) {
        // Empty input means nothing is written to the child's standard input; output is not
        // collected.
        ProcessesRunnerBlocking.executeProcessWithInputAndWait(path = path,
            arguments = arguments,
            workingDir = workingDir,
            additionalEnvironment = additionalEnvironment,
            input = byteArrayOf(),
            timeout = timeout)
    }

    /**
     * executes a new process and waits until it finishes, then returns
     * @param path process executable file
     * @param arguments process arguments
     * @param workingDir can be null in that case current app cwd will be used
     * @param handleOut receives the process standard output
     * @param handleErr receives the process error output
     * @param additionalEnvironment additional env. variables that will be passed to the process
     */
    fun executeProcessAndWait(path: File,
                              arguments: List<String>,
                              workingDir: File?,
                              handleOut: (String) -> Unit,
                              handleErr: (String) -> Unit,
                              additionalEnvironment: Map<String, String> = emptyMap()) {
        // A timeout of -1 is passed here, unlike the overload above with its 1200000 ms (20
        // minute) default.
        ProcessesRunnerBlocking.executeProcessWithInputAndWait(path,
            arguments,
            workingDir,
            ByteArray(0),
            additionalEnvironment,
            -1L,
            handleOut,
            handleErr
        )
    }

    /**
     * executes a new process and forks it
     * @param path process executable file
     * @param arguments process arguments
     * @param workingDir process working dir (can be null, in that case current app cwd will be used)
     * @param additionalEnvironment additional env. variables that will be passed to the process
     * @param runAs process run mode
     */
    fun forkProcessNoWait(path: File,
                          arguments: List<String>,
                          workingDir: File? = null,
                          additionalEnvironment: Map<String, String> = emptyMap(),
                          runAs: RunAsMode = RunAsMode.RunAsUser) {
        ProcessesRunnerFork.forkProcessNoWait(
            path,
            arguments,
            workingDir,
            additionalEnvironment,
            runAs
        )
    }


    /**
     * Will wait for given PID to finish for [timeoutInMs], if it doesn't finish within this period of time and
     * [killOnTimeout] is true - will kill the process
     */
    fun waitForPid(pid: Pid, timeoutInMs: Int, killOnTimeout: Boolean = false) {
        val handle = ProcessHandle.of(pid.pid).orElse(null)
        if (handle == null) {
            Logger.debug("Unable to open process $pid, assuming it's already finished")
            return
        }
        if (!handle.isAlive) {
            Logger.debug("Process $pid is not alive")
            return
        }
        try {
            // A process that does not exit in time fails join with a CompletionException whose
            // cause is a TimeoutException.
            handle.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
            Logger.debug("Process $pid was finished")
        } catch (t: CompletionException) {
            // Any other failure is reported through errorResult rather than treated as a timeout.
            if (t.cause !is TimeoutException) {
                val msg = "Unexpected exception waiting for $pid to complete. $t"
                Logger.debug(t, msg)
                errorResult(msg, t)
            }
            Logger.debug("Timeout waiting for process $pid to finish in $timeoutInMs ms")
            // Without killOnTimeout a timeout is reported as an error and the process is left
            // running.
            if (!killOnTimeout) {
                errorResult("Timeout waiting for process PID=${pid.pid} to finish")
            }
            Logger.debug("Killing process $pid")
            // The handle is looked up again, so a process that exited in the meantime is simply
            // skipped.
            ProcessHandle.of(pid.pid).ifPresent {
                it.destroyForcibly()
                it.onExit().join()
            }
            // A final 10 ms check without killing confirms the process is gone after
            // destroyForcibly.
            waitForPid(pid, 10, false)
        }
    }

    private fun grepCommandOutput(command: File, args: List<String>, strings: List<String>): Boolean {
        var result = false
        // Once a match is found, later lines are not checked; stdout and stderr share the same
        // flag.
        val check: (String) -> Unit = { str ->
            if (!result) {
                result = strings.any { str.contains(it) }
            }
        }
        Processes.executeProcessAndWait(
            path = command,
            arguments = args,
            workingDir = File("/bin"),
            handleOut = check,
            handleErr = check
        )
        return result
    }

    /**
     * checks if any running process has a command line containing any of [paths], returns true if there's one
     * (macOS only, false elsewhere)
     */
    fun scanForProcessesFromPath(paths: List<String>): Boolean {
        var found = false
        // Only macOS is scanned; on every other OS this returns false.
        when {
            OS.isMac -> {
                Logger.debug("Looking for: $paths")
                found = grepCommandOutput(
                    File("/bin/ps"),
                    listOf("axwww", "-o", "pid,command"),
                    paths
                )

            }
        }
        return found
    }

    /**
     * scan /proc pid/cwd and pid/cmdline looking for any of [paths]
     */
    fun scanProcPidCwd(paths: List<String>): Boolean {
        if (!OS.isLinux) {
            return false
        }
        Logger.debug("Looking for ${paths}")
        // listFiles returns null if /proc cannot be read, in which case nothing is scanned and
        // false is returned.
        val files = File("/proc").listFiles()
        files?.forEach { pid ->
            val cwd = File(pid.absoluteFile, "cwd")
            // Only entries with a cwd symlink are checked this way; non-process entries in /proc
            // have none.
            if (Files.isSymbolicLink(cwd.toPath())) {
                //resolve the cwd symlink to the process working directory
                val cwdSymlinkValue = cwd.canonicalFile
                // The resolved directory must still exist before it is compared with the paths.
                if (cwdSymlinkValue.exists()) {
                    paths.forEach { it ->
                        if (cwdSymlinkValue.startsWith(it)) {
                            Logger.debug("Process ${pid.name}, working dir${cwdSymlinkValue}")
                            return true
                        }
                    }
                }
            }

            //look for commandLine too
            val commandLineFile = File(pid, "cmdline")
            if (commandLineFile.exists()) {
                // Reading cmdline can fail for a process that exits mid-scan; such an exception is
                // not caught here.
                val content = FileInputStream(commandLineFile).use { it.readAllBytes() } ?: ByteArray(0)
                val data = String(content, Charsets.UTF_8)
                // Arguments in cmdline are separated by NUL bytes; replacing them with spaces lets
                // a path match across the joined line.
                val commandLine = data.replace((0.toChar()), ' ')
                // This check runs even when the cwd check failed, so either a working dir or a
                // command line match returns true.
                paths.forEach { path ->
                    if (commandLine.contains(path)) {
                        Logger.debug("Process ${pid.name} commandLine line $commandLine")
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * deletes process standard output files in [logsDirectory] that are older than two days
     */
    fun cleanupOldStdOutputFiles() {
        try {
            logsDirectory.listFiles()?.forEach { outFile ->
                if (
                    (outFile.name.endsWith("-stderr.txt", true) ||
                            outFile.name.endsWith("-stdout.txt", true)) &&
                    (Instant.now().toEpochMilli() - outFile.lastModified()) > 60 * 60 * 24 * 2 * 1000L
                ) {
                    "Standard output file '$outFile' is too old, deleting it".let {
                        Logger.debug(it)
                        // A file that cannot be deleted is only logged and left for a later run.
                        if (!outFile.delete()) {
                            Logger.info("Unable to delete standard output file '$outFile', probably it's still in use")
                        }
                    }
                }
            }
        } catch (th: Throwable) {
            Logger.warn(th, "Failed to cleanup logs directory")
        }
    }
}
