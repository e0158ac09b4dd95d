/*
 * Adapts the onToolLaunched callback into a Function0 that forwards each invoke.
 */
package compose.components

private class InvokeToolLaunched(
    private val onToolLaunched: () -> Unit
): Function0<Unit> {
    override fun invoke() {
        this.onToolLaunched()
    }
}
