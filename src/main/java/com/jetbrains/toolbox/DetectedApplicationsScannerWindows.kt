/*
 * Detects installed applications on Windows from three sources. The first is the Uninstall
 * registry keys in HKCU and HKLM, read through both registry views. The second is Visual Studio
 * version keys and their per-user hives in the registry. The third is Visual Studio 2017+
 * instances from VisualStudio2017.enumerateInstances, with their hive folders under local app
 * data. Uninstall entries go to scanApplicationByInstallDir, while each Visual Studio install or
 * hive becomes its own item through addFeedItem.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * Maps Visual Studio registry version keys to the year shown to users; a key missing here is shown
 * raw, so "16.0" becomes "Visual Studio 16.0".
 */
internal val ourVsMarketingVersionsMap = mapOf(
  Pair("8.0", "2005"),
  Pair("9.0", "2008"),
  Pair("10.0", "2010"),
  Pair("11.0", "2012"),
  Pair("12.0", "2013"),
  Pair("14.0", "2015"),
  Pair("15.0", "2017"))

internal class DetectedApplicationsScannerWindows(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
  override fun scan() {
    for (hkey in listOf(Win32Registry.Hive.HKCU, Win32Registry.Hive.HKLM)) {
      // there might be 32bit and 64bit versions of the app
      for (wow6432 in listOf(true, false)) {
        for (appName in Win32Integration.listRegKeys(
          hkey,
          "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
          wow6432 = wow6432)) {
          // Only subkey names that pass canBeIntelliJApplicationName have their values read.
          if (canBeIntelliJApplicationName(appName)) {
            val installLocation = Win32Integration.readRegValue(
              hkey,
              "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
              "InstallLocation",
              wow6432 = wow6432
            )

            // Without InstallLocation, the install directory is the grandparent of the DisplayIcon
            // file, so C:\Apps\IDE\bin\idea.exe gives C:\Apps\IDE; if that file does not exist the
            // path is empty and the entry is skipped.
            val installPath = if (!installLocation.isNullOrEmpty()) {
              installLocation
            } else {
              val icon = Win32Integration.readRegValue(
                hkey,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                "DisplayIcon",
                wow6432 = wow6432
              )
              if (!icon.isNullOrEmpty()) {
                val exe = File(icon)
                if (exe.exists()) exe.parentFile.parent
                else ""
              } else ""
            }

            val name =
              Win32Integration.readRegValue(
                hkey,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                "DisplayName",
                wow6432 = wow6432
              )
            val version = Win32Integration.readRegValue(
              hkey,
              "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
              "DisplayVersion",
              wow6432 = wow6432
            )

            // An entry is scanned only when its path exists and both DisplayName and
            // DisplayVersion are non-empty; the UninstallString read for it may be null.
            if (!installPath.isNullOrEmpty()) {
              if (File(installPath).exists()) {
                if (!name.isNullOrEmpty()) {
                  if (!version.isNullOrEmpty()) {
                    Logger.info("Detected application $installPath $name ($version)")
                    scanApplicationByInstallDir(installPath,
                                                Win32Integration.readRegValue(
                                                  hkey,
                                                  "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                                                  "UninstallString",
                                                  wow6432 = wow6432))
                  }
                }
              }
            }
          }
        }
      }
    }

    val vsBaseRegPath = """SOFTWARE\Microsoft\VisualStudio"""
    val devenvExeFileName = "devenv.exe"

    // there might be 32bit and 64bit versions of the app
    for (wow6432 in listOf(true, false)) {
      // Each HKLM version subkey whose InstallDir exists and holds devenv.exe yields one feed item
      // with an empty hive, added once per registry view that lists it.
      for (vsVerison in Win32Integration.listRegKeys(Win32Registry.Hive.HKLM, vsBaseRegPath, wow6432)) {

        val installDir = Win32Integration.readRegValue(Win32Registry.Hive.HKLM, "$vsBaseRegPath\\$vsVerison", "InstallDir", wow6432)

        if (!installDir.isNullOrEmpty() && File(installDir).exists()) {
          val devenvExe = File(installDir, devenvExeFileName)
          if (!devenvExe.exists()) {
            Logger.info("InstallDir for Visual Studio $installDir is present, but executable $devenvExe is missing")
            continue
          }
          Logger.info("Detected Visual Studio version $vsVerison at $installDir")
          val presentableVersion = "Visual Studio " + (ourVsMarketingVersionsMap[vsVerison] ?: vsVerison)
          addFeedItem(
            VisualStudio.makeVisualStudioFeedItem(
              devenvExePath = devenvExe, version = vsVerison, hive = "",
              instanceId = null,
              presentableVersion = presentableVersion))

          // A user hive is an HKCU key that extends the version name without an underscore: for
          // version 12.0, key 12.0Exp gives hive "Exp", while 12.0_Config and 12.0 itself are
          // skipped.
          val vsVersionAndHiveList = Win32Integration.listRegKeys(Win32Registry.Hive.HKCU, vsBaseRegPath, wow6432)
          for (vsVersionAndHive in vsVersionAndHiveList) {
            if (vsVersionAndHive.startsWith(vsVerison) &&
                !vsVersionAndHive.startsWith("${vsVerison}_") &&
                vsVersionAndHive != vsVerison) {
              val vsHive = vsVersionAndHive.drop(vsVerison.length)
              Logger.info("Detected Visual Studio User Hive $vsHive")
              addFeedItem(
                VisualStudio.makeVisualStudioFeedItem(
                  devenvExePath = devenvExe, version = vsVerison, hive = vsHive,
                  instanceId = null,
                  presentableVersion = presentableVersion))
            }
          }
        }
      }
    }

    // Some Visual Studio start from version 2017 use another ways (not registry) for Visual Studio registration.

    val visualStudio2017Instances = VisualStudio2017.enumerateInstances()
    for (vs2017Instance in visualStudio2017Instances) {
      Logger.info(
        "Working Visual Studio 2017+ install:" +
        vs2017Instance.instanceId + " " +
        vs2017Instance.displayName + " " +
        vs2017Instance.version +
        " at " +
        vs2017Instance.installPath)

      // An instance whose install path or Common7/IDE/devenv.exe is missing is logged and skipped
      // before any feed item is added for it.
      if (!File(vs2017Instance.installPath).exists()) {
        Logger.warn("Skipping VS install since install path ${vs2017Instance.installPath} does not exists")
        continue
      }
      val devenvExe = File(vs2017Instance.installPath, "Common7/IDE/devenv.exe")
      if (!devenvExe.exists()) {
        Logger.warn("Skipping VS install since devenv path ${devenvExe.path} does not exists(but instance path ${vs2017Instance.installPath} exists)")
        continue
      }
      addFeedItem(
        VisualStudio.makeVisualStudioFeedItem(
          devenvExePath = devenvExe, version = vs2017Instance.version, hive = "",
          instanceId = vs2017Instance.instanceId,
          presentableVersion = vs2017Instance.displayName))

      val appLocalDataVs = File(StandardPaths.localAppData).div("Microsoft").div("VisualStudio")
      Logger.info(appLocalDataVs.path)
      // Hive folders are named by major.minor version, then the instance id, then the hive. For
      // example, version 15.0.27130.2010 with id abc gives the prefix 15.0_abc, and folder
      // 15.0_abcExp yields hive "Exp". A version with fewer than two dot-separated parts gets no
      // hive items.
      val versionSplit = vs2017Instance.version.split('.')
      if (versionSplit.isNotEmpty() && versionSplit.size >= 2) {
        val formattedVersion = "${versionSplit[0]}.${versionSplit[1]}"
        val instanceId = vs2017Instance.instanceId
        val prefix = "${formattedVersion}_${instanceId}"
        // The prefix is used unescaped in the regex, so its dot matches any character; the literal
        // startsWith check in the loop filters the names again.
        val hivesList = appLocalDataVs.listFiles() { file -> file.name.matches((prefix + ".*").toRegex()) && file.isDirectory }
          ?.map { file -> file.name }
          ?.sorted() ?: emptyList<String>()
        for (entry in hivesList) {
          // The folder named exactly as the prefix is the instance itself, which was already added
          // above with an empty hive.
          if (entry == prefix) continue
          if (!entry.startsWith(prefix)) continue
          val hive = entry.drop(prefix.length)

          Logger.info("Found VS hive at " + (appLocalDataVs / entry).path)
          addFeedItem(
            VisualStudio.makeVisualStudioFeedItem(
              devenvExePath = devenvExe, version = vs2017Instance.version, hive = hive,
              instanceId = vs2017Instance.instanceId,
              presentableVersion = vs2017Instance.displayName))
        }

      }

    }

  }
}
