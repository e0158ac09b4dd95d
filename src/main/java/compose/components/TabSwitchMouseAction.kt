/*
 * Click action that switches straight to the index fixed at construction and tags the switch as
 * MOUSE.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

internal class TabSwitchMouseAction(
  private val onSwitch: (Int, UIGenerator) -> Unit,
  private val index: Int,
) : () -> Unit {
  override fun invoke() {
    onSwitch(index, UIGenerator.MOUSE)
  }
}
