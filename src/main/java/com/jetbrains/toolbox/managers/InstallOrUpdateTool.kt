/*
 * Turns a tool's current entry into a new entry whose status marks an install or update in
 * progress, carrying the build and progress.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolInstance
import com.jetbrains.toolbox.model.ToolStatus
import com.jetbrains.toolbox.model.ToolWithStatus

private class InstallOrUpdateTool(
  private val build: ToolBuild,
  private val progress: ActionProgress,
  private val res: ToolInstance
) :
  (ToolWithStatus?) -> ToolWithStatus by { existing ->

    ToolWithStatus(
      res,
      if (existing == null) {
        ToolStatus.Installing(build, progress)
      } else {
        ToolStatus.Updating(build, progress)
      },
      null
    )
  }
