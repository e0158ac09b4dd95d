/*
 * Declares only signatures: sampling with a CPU-only mode, copying samples into statistics field
 * descriptions, and writing them to the log.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

/**
 * Samples of the program's CPU and memory use, logged and reported with the usage statistics.
 */
interface PerformanceMetrics {
    fun updatePerformanceData(cpuOnly: Boolean)
    fun dumpMemory(to: FusFieldDescriptions.MemoryPerformance)
    fun dumpCpuPerformance(to: FusFieldDescriptions.CpuPerformance)
    fun logMetrics()
}
