/*
 * Tracks running actions by a key built from application type and channel, allowing at most one
 * per key. startTask registers a progress, emits it on pendingProgress, and launches a coroutine
 * that waits for it to finish, removes the key and emits it again. waitNoPendingActionsAndLockAll
 * holds a global lock while it waits for the map to empty and runs its block, and every start
 * attempted meanwhile returns null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationPendingActions(private val progressManager: ProgressManager,
                                override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + LoggingCoroutineExceptionHandler) : CoroutineScope {

    private val myPendingProgress = MutableSharedFlow<ActionProgress>()
    val pendingProgress = myPendingProgress.asSharedFlow()
    private val myGlobalLock = Mutex()
    private val myPendingLock = Mutex()
    internal val myPending = mutableMapOf<String, ActionProgress>()

    /**
     * Checks once per second while holding the global lock, so no new task can register during the
     * wait or the block.
     */
    suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
        myGlobalLock.withLock {
            while (myPending.isNotEmpty()) {
                delay(1000)
            }
            block()
        }
    }

    /**
     * Returns the progress registered under the item's key, or null when nothing runs for it.
     */
    fun isUnderProgress(item: LocalFeedItem): ActionProgress? = myPending[item.key()]

    suspend fun subscribeUpdateAll(progress: ActionProgress): ActionProgress? {
        return startTask("__UPDATE_ALL", progress)
    }

    /**
     * Creates its own progress and closes it when startTask refuses the start, so a refused
     * request leaves no open progress behind.
     */
    suspend fun subscribe(item: LocalFeedItem, message: LocalizableString, type: ActionProgress.ProgressType, cancelable: Boolean = true): ActionProgress? {
        Logger.debug("PendingActions start $message for ${item.installDir}")
        val lifetime = progressManager.createProgress(message, type, cancelable)
        val result = startTask(item.key(), lifetime)
        if (result == null) {
            lifetime.close()
        }
        return result
    }

    suspend fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? = startTask(item.key(), progress)

    suspend fun subscribe(item: InstallItem, channel: LocalChannel, progress: ActionProgress): ActionProgress? = startTask(item.key(channel), progress)

    /**
     * Type X on channel 7 gives "local-X$$7", and the InstallItem form builds the same key, so
     * both kinds of request collide for one application and channel.
     */
    private fun LocalFeedItem.key() = "local-${feedItem.applicationType}\$\$$channelId"
    private fun InstallItem.key(channel: LocalChannel) = "local-${remoteItem.applicationType}\$\$${channel.channelId}"
    private suspend fun startTask(taskId: String, progress: ActionProgress): ActionProgress? = myPendingLock.withLock {
        if (myGlobalLock.isLocked) {
            Logger.warn("Global lock is held. No task is allowed to start")
            return null
        }
        // A second request for a running key returns null and leaves the caller's progress
        // untouched.
        if (myPending.containsKey(taskId)) {
            Logger.warn("startTask collision for key $taskId: ${myPending[taskId]?.state?.value?.title} is running (requester: ${progress.state.value.title})")
            return null
        }

        // The removal needs myPendingLock, which startTask holds until after the entry below is
        // added, so the entry always exists before it is removed.
        launch {
            progress.awaitFinish()
            Logger.debug("Finished task $taskId")
            myPendingLock.withLock { myPending.remove(taskId) }
            myPendingProgress.emit(progress)
        }
        myPending[taskId] = progress

        return@withLock progress.also {
            myPendingProgress.emit(it)
        }
    }
}
