/*
 * Stacks a full-width filter Input over a TabSwitch and keeps no state of its own. The filter
 * value and the selected tab index come from the caller, and typing and tab changes are reported
 * back through the two callbacks.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.fus.FusEnums

import compose.components.TabSwitch
import compose.components.TabSwitchItem

import jewel.Input
import jewel.getUnit

import unnamed.APP_HORIZONTAL_PADDING

/**
 * The main screen's tabs under a filter field; the filter belongs to the current tab, so the caller
 * hands in that tab's filter and stores what is typed for it.
 */
@Composable
internal fun MainTabs(
  items: List<TabSwitchItem>,
  currentTab: Int,
  currentFilter: TextFieldValue,
  onTabChanged: (Int, FusEnums.UIGenerator) -> Unit,
  onFilterChanged: (TextFieldValue) -> Unit,
) {
  val i18n = LocalI18n.current
  Column {
    Input(
      currentFilter,
      Modifier.fillMaxWidth().padding(horizontal = APP_HORIZONTAL_PADDING, vertical = getUnit(1)),
      onValueChange = onFilterChanged,
      placeholder = i18n.tr("Filter"),
    )
    // onTabChanged receives the new tab index and the UIGenerator naming the input that switched
    // tabs.
    TabSwitch(items, currentTab, onTabChanged)
  }
}
