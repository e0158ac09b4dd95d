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

/** A state that falls back to its initial value `timeout` ms after it is set to another one. */
class ResettableState<T>(private val initialState: T, private val timeoutMs: Long, private val coroutineScope: CoroutineScope) :
    MutableState<T> {
    private val state = mutableStateOf(initialState)
    private var resetJob: Job? = null

    override var value: T
        get() = state.value
        set(value) {
            state.value = value
            resetJob?.cancel()
            if (value != initialState) {
                resetJob = coroutineScope.launch {
                    delay(timeoutMs)
                    state.value = initialState
                }
            }
        }

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = { value = it }
}

@Composable
fun <T> rememberResettableState(
    initialState: T,
    timeoutMs: Long = 3000L,
    key: Any? = null,
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    timeout: Long = timeoutMs,
): MutableState<T> = remember(key, coroutineScope) { ResettableState(initialState, timeout, coroutineScope) }
