package unnamed

/**
 * Keeps callbacks handed to native code strongly reachable for the life of the process, so that the
 * garbage collector does not free them while native code may still call them.
 */
object NativeCallbackHolder {
    private val callbacks = mutableListOf<Any>()

    @Synchronized
    fun <T : Any> hold(callback: T): T {
        callbacks += callback
        return callback
    }
}
