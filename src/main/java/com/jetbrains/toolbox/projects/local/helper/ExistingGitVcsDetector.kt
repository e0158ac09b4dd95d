/*
 * Reads a Git config file line by line and returns the url found in the [remote "origin"] section
 * as VcsInfo. It returns NO_VCS when the file is missing, holds no such url, or reading throws.
 * The String argument is not used.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import java.io.File
import org.tinylog.kotlin.Logger

internal class ExistingGitVcsDetector(private val gitConfig: File, private val project: LocalProject) : (String) -> VcsInfo {

  override fun invoke(p1: String): VcsInfo {
    try {
      if (gitConfig.exists()) {
        var isRemoteOrigin = false
        gitConfig.readLines().forEach {
          val strippedLine = it.trimIndent()
          if (strippedLine.startsWith("""[remote "origin"]""")) {
            isRemoteOrigin = true
          }
          else if (isRemoteOrigin) {
            if (it.startsWith("[") && !it.startsWith("""[remote "origin"]""")) {
              isRemoteOrigin = false
            }
            val splitted = it.split(Regex("[=\\s]+")).filter { p -> p.isNotEmpty() }
            if (splitted.size > 1 && splitted[0] == "url") {
              return VcsInfo(splitted[1])
            }
          }
        }
      }
    }
    catch (t: Throwable) {
      // Failures are only logged, then fall through to NO_VCS.
      Logger.info(t, "Failed to detect Git repository for ${project.path}: ${t.message}")
    }
    return VcsInfo.NO_VCS
  }
}
