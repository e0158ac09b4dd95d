/*
 * Wraps a callback as a function object that forwards each call to it.
 */
package compose.views.settings.components

internal class TroubleshootingCardEndAction(
    private val onTroubleshootEnd: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onTroubleshootEnd()
    }
}
