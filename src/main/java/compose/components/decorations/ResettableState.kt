/*
 * A Boolean MutableState whose setter schedules a return to initialState. Each write cancels any
 * pending reset; when the new value differs from initialState, a new job waits timeoutMs and
 * writes initialState back. rememberResettableState keeps one instance per key, on the caller's
 * composition scope by default.
 */
package compose.components.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A flag that falls back to [initialState] [timeoutMs] after it was set to another value, such as
 * the "Opening…" mark of a launched tool.
 */
@Composable
fun rememberResettableState(
    initialState: Boolean,
    timeoutMs: Long,
    key: Any? = null,
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
): MutableState<Boolean> = remember(key) { ResettableState(initialState, timeoutMs, coroutineScope) }

private class ResettableState(
    private val initialState: Boolean,
    private val timeoutMs: Long,
    private val scope: CoroutineScope,
) : MutableState<Boolean> {
    private val state = mutableStateOf(initialState)
    private var reset: Job? = null

    override var value: Boolean
        get() = state.value
        set(value) {
            state.value = value
            // Cancelling first means only the last write's timer counts. With a 3000 ms timeout,
            // setting true at 0 and again at 2000 makes it fall back at 5000.
            reset?.cancel()
            // Writing initialState itself only cancels the pending reset and schedules none.
            if (value != initialState) reset = scope.launch {
                delay(timeoutMs)
                // Writes the inner state directly, so the fallback does not go through the setter
                // and start another timer.
                state.value = initialState
            }
        }

    override fun component1() = value
    /**
     * The setter lambda goes through value, so writes made through destructuring also schedule the
     * reset.
     */
    override fun component2(): (Boolean) -> Unit = { value = it }
}
