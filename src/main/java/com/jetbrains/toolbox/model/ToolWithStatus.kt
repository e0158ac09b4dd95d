/*
 * Joins a tool instance, its status and an optional update; channel comes from the instance.
 */
package com.jetbrains.toolbox.model

data class ToolWithStatus(
    val toolInstance: ToolInstance,
    val status: ToolStatus,
    val update: ToolUpdate?
) {
    val channel: Channel get() = toolInstance.channel
}
