/*
 * Wraps a no-argument callback as a function object that simply forwards each invocation.
 */
package compose.components

internal class NewToolsListChildLaunchedCallback(
    private val onToolLaunched: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onToolLaunched()
    }
}
