/*
 * Scans the JetBrains Installations folder under the user's local app data and turns each
 * subdirectory's packages JSON file into an InstalledDotNetTool, which is logged and added to the
 * returned list. Directories without that file, or whose file fails to read or parse, are skipped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import org.tinylog.kotlin.Logger

internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
	val jetbrainsData = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)) / "JetBrains"
	val installRoot = jetbrainsData / "Installations"
	Logger.info(".NET tools install root: $installRoot")
	return buildList {
		(installRoot.listFiles() ?: run {
			Logger.info(".NET tools install root not found at $installRoot")
			// listFiles returns null when the root is missing or unreadable, and this non-local
			// return exits the whole function with an empty list.
			return emptyList()
		}).forEach {  dir ->
			with(dir / "packages") {
				if (!exists()) {
					Logger.info("Packages file is missing, skipping directory: $this")
					// Skips only this directory, and the scan continues with the next one.
					return@forEach
				}
				// Any failure while reading or parsing is logged and leaves this directory out, so
				// the remaining directories are still scanned.
				try {
					val installInfo = parseJsonObject(readBytes(), path)
					val hostInfo = installInfo["HostInfo"].toObject()
					InstalledDotNetTool(
						path = dir,
						vsVersion = installInfo["VsVersion"].toInt(),
						vsVersionMinor = installInfo["VsVersionMinor"].toInt(),
						shortName = hostInfo["ShortName"].asString(),
						hive = hostInfo["Hive"].asString(),
						wave = hostInfo["Wave"].toInt()
					).also { installation ->
						Logger.info("Discovered installed JetBrains .NET tools: $installation")
						add(installation)
					}
				} catch (t: Throwable) {
					Logger.warn(t, "Error parsing .NET install root: $dir")
				}
			}
		}
	}
}
