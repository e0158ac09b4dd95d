package com.jetbrains.toolbox

/**
 * @param message  - Message of the thrown error
 * @param suppressed - the underlying error
 *
 */
fun errorResult(message: String, suppressed: Throwable): Nothing =
    throw ResultException(message, suppressed)

/**
 * @param message  - Message of the thrown error
 * @param suppressed - Suppressed errors
 *
 */
fun errorResult(message: String, suppressed: List<Throwable> = listOf()): Nothing =
    ResultException(message)
        .also { re ->
            suppressed.forEach { re.addSuppressed(it) }
        }
        .let { throw it }

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
fun errorResult(suppressed: List<Throwable>): Nothing {
    // Each branch throws, so the later checks run only when the earlier ones did not match.
    if (suppressed.isEmpty())
        errorResult("Something failed without errors")

    if (suppressed.size == 1)
        suppressed.first().let {
            errorResult(it.message ?: "No message for ${it::class.java.name}", it)
        }

    // Causes without a message are left out of the joined text but still attached as suppressed
    // errors.
    suppressed.mapNotNull { it.message }.joinToString("; ").let {
        errorResult(it, suppressed)
    }
}

/**
 * Runs [block] and logs its failure instead of throwing it.
 */
inline fun tryUnit(block: () -> Unit) {
    runCatching(block).onFailure { org.tinylog.kotlin.Logger.warn(it) { it.message ?: "" } }
}

/**
 * Runs [block]; its failure is thrown on as an error result whose message starts with [prefix].
 */
inline fun <T> tryCatching(prefix: String, block: () -> T): T =
    try {
        block()
    } catch (t: Throwable) {
        errorResult("$prefix ${t.message}", t)
    }
