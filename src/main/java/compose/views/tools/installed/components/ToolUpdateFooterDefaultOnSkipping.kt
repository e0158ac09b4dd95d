/*
 * Does nothing when invoked; serves as an empty no-argument callback.
 */
package compose.views.tools.installed.components

object ToolUpdateFooterDefaultOnSkipping : () -> Unit {
    override fun invoke() {
    }
}
