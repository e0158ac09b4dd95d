/*
 * Runs a suspending action at most once per period, with a mutex serializing concurrent callers.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RepeatAfterPeriod(private val period: Duration, private val action: suspend () -> Boolean) {

    private val mutex = Mutex()
    /**
     * Starts at Instant.MIN, so the first call finds the period already elapsed.
     */
    private var lastPerformed = Instant.MIN

    suspend fun performIfNecessary(): Unit = mutex.withLock {
        if (lastPerformed + period > Instant.now()) {
            return
        }
        val result = action()
        // Only a true result starts a new period; after false, the next call runs the action
        // again.
        if (result) lastPerformed = Instant.now()
    }
}
