/*
 * Adapts a dismiss callback into a no-argument click handler that always reports mouse input.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

private class DialogDismissActionClick(
    private val onDismissAction: (UIGenerator) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onDismissAction(UIGenerator.MOUSE)
    }
}
