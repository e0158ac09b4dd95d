/*
 * Keyboard action that asks getNextIndex for the neighbouring tab with the forward flag true, then
 * reports that index to onSwitch.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

internal class TabSwitchForwardAction(
  private val onSwitch: (Int, UIGenerator) -> Unit,
  private val items: List<TabSwitchItem>,
  private val selectedTabIndex: Int,
) : () -> Unit {
  override fun invoke() {
    onSwitch(getNextIndex(items, selectedTabIndex, true), UIGenerator.KEYBOARD)
  }
}
