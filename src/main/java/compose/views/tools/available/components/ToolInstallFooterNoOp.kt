/*
 * A single no-argument action that does nothing when invoked.
 */
package compose.views.tools.available.components

private object ToolInstallFooterNoOp : () -> Unit {
    override fun invoke() = Unit
}
