/*
 * Supplies the macOS side of the OS integration manager: self-update install, login autorun
 * through a LaunchAgents plist, and opening files, URLs and settings with system commands. install
 * first checks whether the target folder can be written. If it can, it replaces the bundle with rm
 * and cp. It then forks the app inside the target, passing a success or failure flag and this
 * process's PID. ensureOSIntegration and uninstall both go through ensureAutorun, which writes or
 * deletes one plist. Several openers fall back to base-class methods when the system command
 * fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory
import org.tinylog.kotlin.Logger
import java.io.File

internal class OSIntegrationManagerMac(
  commandLine: CommandLine,
  logFile: File,
) : OSIntegrationManagerImpl(commandLine, logFile) {
  override fun install(installTarget: String) {
    val ourPath: File = StandardPaths.applicationDir
    var canUpdate: Boolean = true

    Logger.debug("Install target: $installTarget, pid: ${OS.PID}")
    val targetDir = File(installTarget)

    @Suppress("SpellCheckingInspection")
    val testFile: File = targetDir div ".testFile"

    // The scratch-file write decides canUpdate. If it fails, the rm, cp, chmod and feed steps are
    // skipped, but the folder is still touched and the app is still relaunched, with
    // --update-failed.
    try {
      testFile.writeText("test")
    } catch (t: Throwable) {
      Logger.error("Failed to write test file $testFile")
      canUpdate = false
    }

    // The delete runs whether or not the write succeeded, so no partly written probe file is left
    // in the bundle.
    testFile.delete()

    Logger.debug("Moving new verion from $ourPath to $installTarget")
    if (canUpdate) {
      try {
        Logger.info("Removing older app from $installTarget")

        // The whole target is removed first. As a result, cp below creates installTarget as a copy
        // of ourPath. For example, it yields /Applications/X.app rather than
        // /Applications/X.app/X.app, and no files from the older bundle survive.
        Processes.executeProcessAndWait(
          File("/bin/rm"),
          listOf("-rf", installTarget)
        )
      } catch (t: Throwable) {
        Logger.error("Failed to remove older app from $installTarget ${t.message}")
        errorResult("")
      }

      try {
        Logger.info("Copying newer app from ${ourPath.absolutePath} to $installTarget")

        Processes.executeProcessAndWait(
          File("/bin/cp"),
          listOf("-fRv", ourPath.absolutePath, installTarget)
        )
      } catch (t: Throwable) {
        Logger.error("Failed to copy new files from" + ourPath + " to " + installTarget
                     + t.message)
        errorResult("")
      }

      // A chmod failure is only a warning, so it never blocks the relaunch or sets an error
      // result.
      try {
        Processes.executeProcessAndWait(
          File("/bin/chmod"),
          listOf("-fR", "g+w", installTarget)
        )
      } catch (t: Throwable) {
        Logger.warn("Failed to chmod new files at " + installTarget +
                    " to allow write for group: " + t.message)
      }

      @Suppress("SpellCheckingInspection")
      try {
        // Failures here are logged at debug level only and never affect canUpdate.
        val feedFile = File(installTarget) div ".feed"
        if (feedFile.exists()) {
          feedFile.delete()
        }
      } catch (t: Throwable) {
        Logger.debug(t)
      }
    }

    try {
      // If touch is not found by the lookup, the fixed /usr/bin/touch path is used. The touch is
      // fired without waiting for it.
      var file = StandardPaths.findExecutable("touch")
      if (file == null) {
        file = File("/usr/bin/touch")
      }

      @Suppress("SpellCheckingInspection")
      Processes.forkProcessNoWait(file, listOf(installTarget))
    } catch (t: Throwable) {
      Logger.error("Failed to touch application folder: ${t.message}")
    }

    // For example, a failed probe with --minimize and --debug gives ["--update-failed",
    // "--wait-for-pid", "<our pid>", "--minimize", "--debug"].
    @Suppress("SpellCheckingInspection")
    val args = mutableListOf(if (canUpdate) "--update-successful" else "--update-failed",
      "--wait-for-pid",
      OS.PID.toString())

    if (commandLine.isMinimize()) {
      args.add("--minimize")
    }

    if (commandLine.isDebug()) {
      args.add("--debug")
    }

    // Now we need to start latest app
    try {
      Logger.debug("Command line: $commandLine, pid: ${OS.PID}, targetDir = $targetDir")
      Processes.forkProcessNoWait(
        targetDir div "Contents" div "MacOS" div "jetbrains-toolbox",
        args
      )
    } catch (t: Throwable) {
      Logger.error("Failed to re-start application")
      errorResult("")
    }

    // The access error is raised last, so the relaunch with --update-failed has already been
    // attempted.
    if (!canUpdate) {
      errorResult("Can not access " + installTarget)
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Snapshot builds and debug runs leave the autorun plist untouched in both directions.
    if (Build.isSNAPSHOT || commandLine.isDebug()) return
    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    // Unlike ensureOSIntegration, a direct call under --debug still writes or deletes the plist;
    // only snapshot builds skip it.
    if (Build.isSNAPSHOT) return

    val launchAgents = StandardPaths.home div "Library" div "LaunchAgents"
    val plist = launchAgents div "com.jetbrains.toolbox.plist"

    if (enabled) {
      launchAgents.mkdirs()
      Logger.info("Registering autorun via $plist")
      // RunAtLoad starts the current application file with --minimize at login, and launchd's
      // stdout and stderr go to the logs directory.
      val plistText = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
  <dict>
    <key>Label</key>
    <string>com.jetbrains.toolbox</string>
    <key>ProgramArguments</key>
    <array>
       <string>${StandardPaths.applicationFile}</string>
       <string>--minimize</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
    <key>StandardOutPath</key>
    <string>${logsDirectory div "launchd-stdout.log"}</string>
    <key>StandardErrorPath</key>
    <string>${logsDirectory div "launchd-stderr.log"}</string>
  </dict>
</plist>"""

      plist.writeText(plistText)
    }
    else {
      Logger.info("Removing autorun via $plist")

      // Deleting a plist that does not exist just returns false, so disabling twice is harmless.
      plist.delete()
    }
  }

  /**
   * open -R reveals the file in Finder instead of opening it; editFile's -t opens the default text
   * editor.
   */
  override fun openFile(filename: String) {
    @Suppress("SpellCheckingInspection")
    tryRunSystemExecutable("open", "-R", filename)
  }

  override fun editFile(path: String) {
    @Suppress("SpellCheckingInspection")
    tryRunSystemExecutable("open", "-t", path)
  }

  override fun openUrl(url: String) {
    // Only when 'open' fails does it fall back to the base class's browser lookup.
    if (tryRunSystemExecutable("open", url)) return
    Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
    super.openUrl(url)
  }

  override fun getFileManagerName(): String = "Finder"

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager,
  ): OSLinks {
    return OSLinksMacApp(StandardPaths.home div "Applications" div "JetBrains Toolbox",
      channelSettings,
      settingsManager)
  }

  override fun openSystemProxySettings() {
    // Newer kernels open the network pane through the x-apple.systempreferences URL, while older
    // ones drive System Preferences with AppleScript.
    if (OS.kernelVersion >= BuildNumber("13.0")) {
      @Suppress("SpellCheckingInspection")
      tryRunSystemExecutable("open", "x-apple.systempreferences:com.apple.preference.network?Details")
    }
    else {
      Processes.forkProcessNoWait(
        File("/usr/bin/osascript"),
        listOf(
          "-e",

          """tell application "System Preferences"
activate
reveal anchor "Proxies" of pane id "com.apple.preference.network"
end tell"""
        ))
    }
    return
  }

  override fun openEventLog(eventLogFile: String) {
    @Suppress("SpellCheckingInspection")
    val arguments = listOf("-t", eventLogFile)

    try {
      // If 'open' is not found, the !! throws; that is caught, like a launch failure, and handled
      // by openPath.
      Processes.forkProcessNoWait(StandardPaths.findExecutable("open")!!, arguments)
    } catch (t: Throwable) {
      Logger.error("open $eventLogFile failed")
      openPath(eventLogFile)
    }
  }

  override fun getOldConfigPaths(paths: List<String>, configuration: IntelliJConfiguration): List<String> {
    // The pattern is the config location, the separator, the configuration directory and "*". Each
    // matched folder maps to options/<recentProjectsFilename> inside it.
    val oldPattern = StandardPaths.configLocationFile.absolutePath + StandardPaths.separator + configuration.directory + "*"
    val oldPaths = getOldPaths(paths + oldPattern)
    return oldPaths.map { (_, file) ->
      ((file div "options") div configuration.recentProjectsFilename).absolutePath
    }
  }

  override fun profileFiles(): List<File> {
    val myShell = System.getenv("SHELL")
    if (myShell != null) {
      // For bash this takes the first of .bash_profile and .bash_login that exists, else .profile
      // even if it is missing. zsh always gets .zprofile, and an unset or other shell gets
      // .profile.
      if (myShell.endsWith("bash")) {
        val bashProfile = (StandardPaths.home div ".bash_profile").ifExists()
                          ?: (StandardPaths.home div ".bash_login").ifExists()
                          ?: StandardPaths.home div ".profile"
        return listOf(bashProfile)
      }
      else if (myShell.endsWith("zsh")) {
        return listOf(StandardPaths.home div ".zprofile")
      }
    }

    Logger.debug("Can't find profile, unknown shell " + myShell)
    return listOf(StandardPaths.home div ".profile")
  }
}
