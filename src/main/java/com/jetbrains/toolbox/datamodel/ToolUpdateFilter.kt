/*
 * Pairs a quality selection with a major-version choice for filtering tool updates.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateFilter(
    val quality: ToolUpdateQuality,
    val majorVersion: ToolUpdateVersion
)
