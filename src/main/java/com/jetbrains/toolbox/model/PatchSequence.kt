/*
 * Pairs a base ToolInstance with an ordered list of ToolPatch entries.
 */
package com.jetbrains.toolbox.model

data class PatchSequence(
    private val baseItem: ToolInstance,
    private val patches: List<ToolPatch>,
)
