/*
 * Pairs an update's target build with its patches, which default to null.
 */
package com.jetbrains.toolbox.model

data class ToolUpdate(
    val build: ToolBuild,
    private val patches: PatchSequence? = null
)
