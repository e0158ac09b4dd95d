/*
 * Each read of the getter marks the monotonic clock and returns a closure that gives the time
 * elapsed since that mark.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Starts a measurement each time it is read; invoking the result gives the time elapsed since.
 */
val durationTracer: () -> Duration
    get() {
        val start = TimeSource.Monotonic.markNow()
        return { start.elapsedNow() }
    }
