/*
 * Drives ActionProgress from outside: a coroutine waits in onCanceled while the test cancels or
 * closes the progress, and the step counter is checked against its total.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ActionProgressTest {
    private fun progress() = ActionProgress(1, trl("task"), ActionProgress.ProgressType.NORMAL, true)

    @Test
    fun cancelReachesTheWatcherBeforeTheProgressCloses() = runBlocking {
        val p = progress()
        // hit is read only after onCanceled returns, so true means the handler ran first; the
        // timeout stops a hung test after 60 s.
        val canceled = async { withTimeout(60_000) { var hit = false; p.onCanceled { hit = true }; hit } }
        // Gives the watcher time to register before cancel is called.
        delay(50)
        p.cancel(trl("stop"))
        assertTrue(canceled.await())
    }

    @Test
    fun closingWithoutCancelRunsNoCancelHandler() = runBlocking {
        val p = progress()
        val canceled = async { withTimeout(60_000) { var hit = false; p.onCanceled { hit = true }; hit } }
        delay(50)
        p.close()
        assertFalse(canceled.await())
    }

    @Test
    fun stepsAreClampedToTheTotal() {
        val p = progress()
        p.reset(ActionProgress.ProgressType.NORMAL, 4, trl("download"), cancelable = false)
        assertFalse(p.state.value.isCancelable)
        // Of 4 steps, 3 gives 0.75; 5 more would make 8 of 4, which the value caps at 1.
        p.advance(3)
        assertEquals(0.75f, p.value.value)
        p.advance(5)
        assertEquals(1f, p.value.value)
    }
}
