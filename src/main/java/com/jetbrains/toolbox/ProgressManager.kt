/*
 * Creates progress objects with unique ids and broadcasts each new one to collectors of
 * progresses. Ids come from an atomic counter, so the first is 1 and concurrent callers never get
 * the same id.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.atomic.AtomicInteger

class ProgressManager {
    private val myIdGenerator = AtomicInteger()

    private val _progresses = MutableSharedFlow<ActionProgress>()
    val progresses: SharedFlow<ActionProgress> = _progresses.asSharedFlow()

    /**
     * The shared flow has no replay, so collectors that subscribe after emit never see this
     * progress; emit suspends until current collectors take it.
     */
    suspend fun createProgress(
        taskName: LocalizableString,
        type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
        cancelable: Boolean = true,
    ): ActionProgress = ActionProgress(
        id = myIdGenerator.incrementAndGet(),
        title = taskName,
        type = type,
        cancelable = cancelable
    ).also { progress ->
        _progresses.emit(progress)
    }
}
