package com.jetbrains.toolbox

/**
 * Name and version of a Linux distribution, as read from its os-release file.
 */
data class LinuxDistro(val name: String, val version: String)
