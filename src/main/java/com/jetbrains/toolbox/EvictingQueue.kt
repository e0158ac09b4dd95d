/*
 * Holds at most capacity items and drops the oldest one when full; a single lock serializes all
 * access.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EvictingQueue<T>(private val capacity: Int = 50) {
    private val lock = ReentrantLock()

    private val mutableElements = mutableListOf<T>()

    /**
     * Returns a snapshot of the backing list, copied under the lock.
     */
    val elements: List<T>
        get() = lock.withLock { mutableElements.toList() }

    /**
     * Returns the list's add result in both branches.
     */
    fun push(value: T): Boolean = lock.withLock {
        if (mutableElements.size < capacity) {
            mutableElements.add(value)
        } else {
            mutableElements.removeAt(0)
            mutableElements.add(value)
        }
    }
}
