/*
 * Callback that does nothing: invoke just calls an empty lambda.
 */
package jewel

internal object DropdownNoOpAction1: () -> Unit {
    override fun invoke() = { /* no-op */ }()
}
