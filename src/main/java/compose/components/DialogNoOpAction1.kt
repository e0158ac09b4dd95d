/*
 * Stateless singleton UIGenerator callback that ignores its argument and does nothing.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

private object DialogNoOpAction1 : (UIGenerator) -> Unit {

    override fun invoke(it: UIGenerator) {
        // no-op
    }
}
