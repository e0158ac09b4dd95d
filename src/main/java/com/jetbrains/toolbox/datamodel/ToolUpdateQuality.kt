/*
 * Holds the list of quality levels, each carrying its own selected flag.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQuality(
    val levels: List<ToolUpdateQualityLevel>
)
