/*
 * A function object with no arguments whose invoke does nothing.
 */
package compose.components

private object ToolsListNoOpAction : Function0<Unit> {
    override fun invoke() {
    }

}
