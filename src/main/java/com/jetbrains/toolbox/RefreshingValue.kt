package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger

/**
 * Delegated value which once initialized can be updated asynchronously on demand.
 * The update can be triggered at retrieval. If update is requested, the previous value will be returned.
 */
internal class RefreshingValue<T : Any> private constructor(
    private val coroutineScope: CoroutineScope,
    private val TTL: Duration,
    private var value: T,
    refreshImmediately: Boolean,
    private val computeValue: suspend () -> T
) {
    private val mutex = Mutex()
    /**
     * EPOCH is always in the past, so the first read starts a refresh at once.
     */
    private var shouldRefreshAfter = if (refreshImmediately) Instant.EPOCH else Instant.now() + TTL

    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): T {
        // Reads never block: a stale read returns the old value and refreshes in the background.
        if (shouldRefreshAfter < Instant.now()) tryUpdate()
        return value
    }

    private fun tryUpdate() {
        // tryLock makes concurrent stale reads start at most one refresh; the rest return
        // immediately.
        if (!mutex.tryLock()) return
        coroutineScope.launch {
            try {
                value = computeValue()
                // After a failed refresh the deadline stays in the past, so the next read retries.
                shouldRefreshAfter = Instant.now() + TTL
            } catch (t: Throwable) {
                Logger.debug(t, "Couldn't refresh the value")
            } finally {
                mutex.unlock()
            }
        }
    }

	companion object {
		fun <T : Any> CoroutineScope.refreshing(
			initialValue: T,
			TTL: Duration = Duration.ofHours(8), // by default, refresh every 8 hours
			computeValue: suspend () -> T
		): RefreshingValue<T> = RefreshingValue(this, TTL, initialValue, true, computeValue)
	}
}
