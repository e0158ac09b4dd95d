/*
 * Adapts a primary-action callback into a no-argument click handler that always passes
 * UIGenerator.MOUSE.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

private class DialogPrimaryActionClick(
    private val onPrimaryAction: (UIGenerator) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onPrimaryAction(UIGenerator.MOUSE)
    }
}
