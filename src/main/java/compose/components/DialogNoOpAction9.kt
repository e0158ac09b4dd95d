/*
 * Stateless singleton UIGenerator callback that ignores the value it receives.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

private object DialogNoOpAction9 : (UIGenerator) -> Unit {

    override fun invoke(it: UIGenerator) {
        // no-op
    }
}
