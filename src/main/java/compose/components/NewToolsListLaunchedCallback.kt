/*
 * Forwards each invocation, unchanged, to the stored launch-completion callback.
 */
package compose.components

internal class NewToolsListLaunchedCallback(
    private val onToolLaunched: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onToolLaunched()
    }
}
