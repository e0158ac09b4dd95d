/*
 * Runs registered suspend tasks on a fixed period in its own coroutine scope. A loop started at
 * construction waits each period, then launches every task under the mutex, with all of that
 * round's tasks sharing one new download-manager session. Failures are logged and do not stop
 * other tasks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.time.Duration
import kotlin.coroutines.CoroutineContext

/**
 * One hour in milliseconds, which is 3,600,000.
 */
val BACKGROUND_TASK_PERIOD = Duration.ofHours(1).toMillis()

class BackgroundTaskScheduler(
    private val downloadManager: DownloadManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() +
        Dispatchers.IO
) : CoroutineScope {
    init {
        launch {
            while (true) {
                // The delay comes first, so a task added through schedule first runs only after a
                // full period.
                delay(BACKGROUND_TASK_PERIOD)
                mutex.withLock {
                    val session = downloadManager.createSession()
                    for (task in tasks) {
                        // The launch returns at once, so the lock is held only while the list is
                        // walked, not while the tasks run.
                        launch(session) {
                            try {
                                task()
                            } catch (t: Throwable) {
                                Logger.warn("Background task failed: ${t.message}")
                            }
                        }
                    }
                }
            }
        }
    }

    private val mutex = Mutex()
    private val tasks = mutableListOf<suspend () -> Unit>()

    fun schedule(task: suspend () -> Unit) {
        // The add runs in a launched coroutine, so the task may not be in the list yet when this
        // returns.
        launch {
            mutex.withLock {
                tasks.add(task)
            }
        }
    }

    fun runAndSchedule(initialDelay: Long?, task: suspend () -> Unit) {
        // This first run happens right away, or after initialDelay when one is given, separately
        // from the periodic rounds.
        launch(downloadManager.createSession()) {
            initialDelay?.let { delay(it) }
            task()
        }
        schedule { task() }
    }
}
