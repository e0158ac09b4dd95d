/*
 * Samples process CPU load and JVM heap and non-heap memory usage into queues, then turns them
 * into averages, maxima and total CPU time for logging or for filling analytics fields. Each call
 * to updatePerformanceData adds a CPU sample, and adds memory samples only when cpuOnly is false,
 * so the dump and log methods report only what earlier updates collected. dumpMemory and
 * dumpCpuPerformance set a field only when its value is valid, skipping NaN averages and -1
 * sentinels. logMetrics formats everything as text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.sun.management.OperatingSystemMXBean
import org.tinylog.kotlin.Logger
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale

class PerformanceMetricsImpl(
    private val cpuMonitor: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean,
    private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean(),
) : PerformanceMetrics {

    private val myCpuValues = EvictingQueue<Double>(200)
    private val myHeapMemoryValues = EvictingQueue<MemoryUsage>()
    private val myNonHeapMemoryValues = EvictingQueue<MemoryUsage>()

    /**
     * NaN samples are dropped first; if nothing remains, average() of an empty list gives NaN,
     * which the formatter prints as "NaN".
     */
    private fun averageCpu(): String = myCpuValues.elements
        .filterNot { v -> v.isNaN() }
        .average()
        .let { v -> v.analyticsString() }

    // process CPU time is reported in nanoseconds
    private fun cpuTime(): String = cpuMonitor.processCpuTime.toDouble().div(1_000_000_000)
        .analyticsString()

    /**
     * The JDK reports a negative value when the load average is unavailable, and it is logged
     * unchanged.
     */
    private fun systemLoadAverage(): Double = cpuMonitor.systemLoadAverage

    private fun averageHeap() = myHeapMemoryValues.elements
        .map { it.used }
        .average()
        .let { humanMemorySize(it) }

    private fun averageNonHeap() = myNonHeapMemoryValues.elements
        .map { it.used }
        .average()
        .let { humanMemorySize(it) }

    override fun updatePerformanceData(cpuOnly: Boolean) {
        // This sample is pushed before the cpuOnly check, so CPU is recorded on every call, even
        // when memory is skipped.
        myCpuValues.push(cpuMonitor.processCpuLoad)

        if (cpuOnly) return

        val heapMemoryUsage = memoryMonitor.heapMemoryUsage
        if (heapMemoryUsage != null) {
            myHeapMemoryValues.push(heapMemoryUsage)
        }

        val nonHeapMemoryUsage = memoryMonitor.nonHeapMemoryUsage
        if (nonHeapMemoryUsage != null) {
            myNonHeapMemoryValues.push(nonHeapMemoryUsage)
        }
    }

    override fun dumpMemory(to: FusFieldDescriptions.MemoryPerformance) {
        average(myHeapMemoryValues)?.also { avg ->
            to.averageHeap = humanMemorySize(avg, withSpace = false)
        }
        average(myNonHeapMemoryValues)?.also { avg ->
            to.averageNonHeap = humanMemorySize(avg, withSpace = false)
        }
        max(myHeapMemoryValues)?.also { max ->
            to.maxHeap = humanMemorySize(max.toDouble(), withSpace = false)
        }
        max(myNonHeapMemoryValues)?.also { max ->
            to.maxNonHeap = humanMemorySize(max.toDouble(), withSpace = false)
        }
    }

    /**
     * MemoryUsage.max is -1 when the limit is undefined, so those entries are removed; an empty
     * result gives null and dumpMemory leaves the max fields unset.
     */
    private fun max(queue: EvictingQueue<MemoryUsage>) = queue.elements
        .map { it.max }
        .filterNot { it == -1L }
        .maxOrNull()

    override fun dumpCpuPerformance(to: FusFieldDescriptions.CpuPerformance) {
        // The CPU time is read once here; -1 means the platform does not support it. For example,
        // 2_500_000_000 ns becomes 2.5f seconds.
        val cpuTime = cpuMonitor.processCpuTime
        val average = myCpuValues.elements
            .filterNot { it.isNaN() || it == -1.0 }
            .average()
        if (!average.isNaN()) {
            to.averageUsage = average.toFloat()
        }
        if (cpuTime != -1L) {
            to.cpuTime = (cpuTime.toDouble() / 1_000_000_000).toFloat()
        }
    }

    /**
     * An empty queue averages to NaN, which becomes null so the caller skips the field instead of
     * writing NaN.
     */
    private fun average(queue: EvictingQueue<MemoryUsage>): Double? = queue.elements
        .map { it.used }
        .average()
        .takeUnless {
            it.isNaN()
        }

    override fun logMetrics() {
        Logger.info(
            """
         Average CPU: ${averageCpu()},
         cpu time: ${cpuTime()} s,
         average system load for last minute: ${systemLoadAverage()}
      """.trimIndent()
        )
        Logger.info(
            """
        Average heap memory usage: ${averageHeap()},
        average non-heap memory usage: ${averageNonHeap()}.
      """.trimIndent()
        )
        // Both queues are checked first because first() throws on an empty list; the limit is
        // taken from the oldest stored sample.
        if (myHeapMemoryValues.elements.isNotEmpty() && myNonHeapMemoryValues.elements.isNotEmpty())
            Logger.info(
                """
          max allowed heap memory for Toolbox JVM: ${humanMemorySize(myHeapMemoryValues.elements.first().max.toDouble())},
          max allowed non-heap memory for Toolbox JVM: ${humanMemorySize(myNonHeapMemoryValues.elements.first().max.toDouble())}.
        """.trimIndent()
            )
    }


    /**
     * Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale is, so
     * 0.12345 becomes "0.123".
     */
    private fun Double.analyticsString(): String = String.format(Locale.ENGLISH, "%.3f", this)
}
