/*
 * A shared no-op action; invoking it does nothing.
 */
package compose.components

internal object NewToolsListEmptyAction : () -> Unit {

    override fun invoke() {
    }
}
