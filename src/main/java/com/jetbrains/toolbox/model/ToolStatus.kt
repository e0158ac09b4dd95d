/*
 * Describes what a tool is doing: one shared Idle state, or installing or updating a build with
 * its progress.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.ActionProgress

sealed class ToolStatus(
    private val displayName: String,
    val progress: ActionProgress? = null
) {
    /**
     * Idle leaves progress null.
     */
    object Idle: ToolStatus("Idle")

    class Installing(
        private val build: ToolBuild,
        progress: ActionProgress
    ): ToolStatus("Installing ${build.displayName}", progress)

    class Updating(
        private val build: ToolBuild,
        progress: ActionProgress
    ): ToolStatus("Updating to ${build.displayName}", progress)
}
