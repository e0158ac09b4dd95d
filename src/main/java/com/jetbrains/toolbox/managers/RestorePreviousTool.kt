/*
 * Ignores its input and always returns the stored previous entry.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.model.ToolWithStatus

private class RestorePreviousTool(private val previous: ToolWithStatus) : (ToolWithStatus) -> ToolWithStatus by { previous }
