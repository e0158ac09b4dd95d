/*
 * Nothing here removes an entry; hold returns its argument so a callback can be wrapped inline,
 * and is synchronized against concurrent calls.
 */
package unnamed

/**
 * Keeps callbacks handed to native code strongly reachable, so that the garbage collector does not
 * free them while the native side may still call them.
 */
object NativeCallbackHolder {
    private val callbacks = mutableListOf<Any>()

    @Synchronized
    fun <T : Any> hold(callback: T): T = callback.also { callbacks += it }
}
