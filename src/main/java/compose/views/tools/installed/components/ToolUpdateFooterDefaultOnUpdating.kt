/*
 * Does nothing when invoked, so passing it adds no side effect.
 */
package compose.views.tools.installed.components

object ToolUpdateFooterDefaultOnUpdating : () -> Unit {
    override fun invoke() {
    }
}
