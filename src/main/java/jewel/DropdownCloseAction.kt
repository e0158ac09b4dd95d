/*
 * Wraps a close callback as a no-argument function that just calls it.
 */
package jewel

internal class DropdownCloseAction(private val handleClose: () -> Unit): () -> Unit {
    override fun invoke() = run {
        handleClose()
    }
}
