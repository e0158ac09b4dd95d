/*
 * Another do-nothing callback; invoke calls an empty lambda and returns Unit.
 */
package jewel

internal object DropdownNoOpAction2: () -> Unit {
    override fun invoke() = {
    }()
}
