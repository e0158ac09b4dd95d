/*
 * Builds read-only StateFlows derived from one, two or three source StateFlows. A derived flow
 * recomputes its value from the sources' current values on every read, while its collectors run
 * the library's map or combine over the sources and drop consecutive equal results. No coroutine
 * scope or cached value is kept, so the transform runs again on each read and on each source
 * emission.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A StateFlow computed from other StateFlows without a scope of its own: [value] is computed on
 * read, collectors get each distinct computed value.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
private class DerivedStateFlow<R>(
    private val compute: () -> R,
    private val flow: kotlinx.coroutines.flow.Flow<R>,
) : StateFlow<R> {
    override val value: R get() = compute()
    override val replayCache: List<R> get() = listOf(value)
    override suspend fun collect(collector: FlowCollector<R>): Nothing {
        flow.distinctUntilChanged().collect(collector)
        // The sources are StateFlows, so the collection above only ends by cancellation; this line
        // just satisfies the Nothing return type.
        error("StateFlow collection never ends")
    }
}

fun <T, R> StateFlow<T>.mapState(transform: (T) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(value) }, map { transform(it) })

fun <A, B, R> combineStates(a: StateFlow<A>, b: StateFlow<B>, transform: (A, B) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(a.value, b.value) }, combine(a, b, transform))

fun <A, B, C, R> combineStates(a: StateFlow<A>, b: StateFlow<B>, c: StateFlow<C>, transform: (A, B, C) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(a.value, b.value, c.value) }, combine(a, b, c, transform))
