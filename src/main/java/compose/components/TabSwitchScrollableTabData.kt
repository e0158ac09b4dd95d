package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import compose.components.decorations.fastTween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TabSwitchScrollableTabData(
  private val scrollState: ScrollState,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * These stay null until the first layout, so the first onLaidOut always scrolls.
   */
  private var selectedTab: Int? = null
  private var tabRowWidth: Int? = null
  private var job: Job? = null

  fun onLaidOut(
    density: Density,
    edgeOffset: Int,
    tabPositions: List<TabSwitchTabPosition>,
    selectedTab: Int,
    tabRowWidth: Int,
  ) {
    // Animate if either the selected tab has been changed or if the tab row size has been changed
    // due to a newly added tab. The latter ensures we animate in a newly selected tab in the case
    // that there are no more room to fit all tabs on screen at once
    if (selectedTab != this.selectedTab || tabRowWidth != this.tabRowWidth) {
      this.selectedTab = selectedTab
      this.tabRowWidth = tabRowWidth
      // An out-of-range index skips scrolling, but the new state is still recorded.
      tabPositions.getOrNull(selectedTab)?.let {
        val tabOffset = calculateTabOffset(it, density, edgeOffset, tabPositions)
        // Cancel any running scroll so the newest selection wins.
        job?.cancel()
        job = coroutineScope.launch {
          scrollState.animateScrollTo(tabOffset, fastTween())
        }
      }
    }
  }

  private fun calculateTabOffset(
    tab: TabSwitchTabPosition,
    density: Density,
    edgeOffset: Int,
    tabPositions: List<TabSwitchTabPosition>,
  ): Int = with(density) {
    // tabPositions is non-empty here because the caller found the tab with getOrNull, so last()
    // cannot throw.
    val totalTabRowWidth = tabPositions.last().right.roundToPx() + edgeOffset
    val visibleWidth = totalTabRowWidth - scrollState.maxValue
    val tabOffset = tab.left.roundToPx()
    val scrollerCenter = visibleWidth / 2
    val tabWidth = tab.width.roundToPx()
    // E.g. visible 300, tab left 500, width 100: 500 - (150 - 50) = 400, which puts the tab's
    // centre mid-view.
    val centeredTabOffset = tabOffset - (scrollerCenter - tabWidth / 2)
    // How much space we have to scroll. If the visible width is <= to the total width, then
    // we have no space to scroll as everything is always visible.
    val availableSpace = (totalTabRowWidth - visibleWidth).coerceAtLeast(0)
    // availableSpace equals scrollState.maxValue; clamping keeps the first and last tabs from
    // scrolling past the edges.
    centeredTabOffset.coerceIn(0, availableSpace)
  }
}
