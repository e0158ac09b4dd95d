package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.tinylog.kotlin.Logger

/**
 * Handler for uncaught exceptions in coroutines. Logs them together with the coroutine's name, or "coroutine" if it has none.
 */
public val LoggingCoroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Falls back to "coroutine" when the context carries no CoroutineName, so the log line
        // always names a source.
        val name = context[CoroutineName]?.name ?: "coroutine"

        // Only logs; the exception is not rethrown, so the failure goes no further than this
        // handler.
        Logger.error(exception, "Unhandled exception in $name")
    }
}
