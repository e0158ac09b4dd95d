/*
 * Supplies a click handler whose invoke does nothing.
 */
package compose.views

internal object KitchenSinkButtonOnClick : () -> Unit {
    override fun invoke() {
        // No action
    }
}
