/*
 * Builds an executor whose threads start on demand, are named with the prefix and a counter, and
 * end after 30 idle seconds.
 */
package com.jetbrains.toolbox.util

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * With no core threads and a SynchronousQueue, nothing is queued, so a task submitted while
 * maximumPoolSize threads are busy is rejected.
 */
fun namedThreadPool(prefix: String, maximumPoolSize: Int, threadPriority: Int) = ThreadPoolExecutor(
    0, maximumPoolSize,
    30L, TimeUnit.SECONDS,
    SynchronousQueue<Runnable>(),
    object : ThreadFactory {
        private val count = AtomicInteger()

        override fun newThread(r: Runnable): Thread {
            // Names run "prefix 0", "prefix 1" and so on.
            return Thread(r, "$prefix ${count.getAndIncrement()}")
                .apply {
                    // Daemon threads do not keep the JVM alive.
                    isDaemon = true
                    priority = threadPriority
                }
        }
    }
)
