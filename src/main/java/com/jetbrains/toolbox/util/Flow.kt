/*
 * Pairs each flow value with the one before it, either to act on every change or to filter
 * emissions. It also atomically replaces matching entries in a list state and waits for the first
 * non-null state. The StateFlow overloads seed the previous value with the flow's current value.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take

/**
 * Collecting a StateFlow starts with its current value, so the first call can receive equal old
 * and new values.
 */
suspend fun <T> StateFlow<T>.onChange(operation: suspend (oldValue: T, newValue: T) -> Unit) =
    onChange(value, operation)

suspend fun <T> Flow<T>.onChange(initial: T, operation: suspend (oldValue: T, newValue: T) -> Unit) {
    var previous = initial
    collect { latest ->
        operation.invoke(previous, latest)
        previous = latest
    }
}

suspend fun <T> StateFlow<T>.filterChanged(predicate: suspend (oldValue: T, newValue: T) -> Boolean) =
    filterChanged(value, predicate)

suspend fun <T> Flow<T>.filterChanged(initial: T, predicate: suspend (oldValue: T, newValue: T) -> Boolean): Flow<T> {
    // Shared across collections of the returned flow
    var previous = initial
    // previous advances even when a value is rejected, so each test compares against the last
    // value seen.
    return filter { latest ->
        val result = predicate.invoke(previous, latest)
        previous = latest
        result
    }
}

fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(update: (T?) -> T?, predicate: (T) -> Boolean): T? {
    while (true) {
        val prevList = value
        val prevValue = prevList.firstOrNull(predicate)
        val newValue = update(prevValue)
        // Every match is removed and the new value is appended, so [a, b] with a matched and
        // updated to c becomes [b, c]; a null result only removes.
        val newList = prevList.filterNot(predicate) + listOfNotNull(newValue)
        // A lost race loops again, so update may run more than once.
        if (compareAndSet(prevList, newList)) return prevValue
    }
}

suspend fun <T: Any> StateFlow<T?>.firstNotNull(): T {
    var result: T? = null
    // take(1) ends the collection, because a StateFlow never completes.
    dropWhile { it == null }.take(1).collect { result = it }
    return result!!
}
