/*
 * Finds where a local tool's logs live, from its custom data location if one is set and otherwise
 * from the platform default.
 */
@file:JvmName("ApplicationManagerModelLocalEntryModelKt")

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.feed.logic.getDefaultLogsDirectory
import java.io.File

fun ApplicationManagerModelLocalEntryModel.getLogsDirectory(): File? {
  val customizedPath = settingsModel.intellij?.dataLocation
  return if (customizedPath.isNullOrEmpty()) {
    feedItem.intelliJPlatform?.getDefaultLogsDirectory()
  }
  else {
    // A custom data location gets the system/log folder appended beneath it.
    File(customizedPath) / "system" / "log"
  }
}
