/*
 * Collects host and application facts into a map built once on first use; callers add their own
 * entries, where an override with an existing key replaces that value, and any map can be logged.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Kernel version parts that are absent become empty strings.
 */
private val toolboxAppCapabilitiesTemplate by lazy {
  mapOf(
    "toolbox_version" to Build.buildNumber,
    "os" to OS.type,
    "os_kernel" to OS.kernelName,
    "os_version_major" to (OS.kernelVersion.components.getOrNull(0) ?: ""),
    "os_version_minor" to (OS.kernelVersion.components.getOrNull(1) ?: ""),
    "os_version_micro" to (OS.kernelVersion.components.getOrNull(2) ?: ""),
    "os_version" to OS.kernelVersion,
    "cpu_arch" to OS.cpuArch,
    "glibc" to OS.getGlibcVersion(),
  )
}

/**
 * Returns a map of Capabilities that includes the standard Capabilities from [toolboxAppCapabilitiesTemplate]
 * together with the provided overrides.
 */
fun buildCapabilitiesByTemplate(vararg overrides: Pair<String, Any>): Map<String, Any> = toolboxAppCapabilitiesTemplate + overrides

/**
 * Logs one info line per entry, in the form key = value.
 */
fun Map<String, Any>.dumpCapabilities() {
  entries.forEach { entry -> Logger.info("${entry.key} = ${entry.value}") }
}
