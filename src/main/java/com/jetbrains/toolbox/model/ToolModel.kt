/*
 * Immutable snapshot of tools with status, available builds and the installation folder.
 */
package com.jetbrains.toolbox.model

import okio.Path

data class ToolModel(val tools: List<ToolWithStatus>, val availableTools: Set<ToolBuild>, val installationFolder: Path)
