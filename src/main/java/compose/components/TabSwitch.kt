/*
 * Builds a horizontal tab switcher: a scrollable row of tab buttons with an animated underline
 * indicator, above a content area that cross-fades to the selected item's content. TabSwitch wires
 * TabSwitchTabRow and TabSwitchTabContent into TabSwitchLayout. Both read the same items list and
 * selectedTabIndex, so the caller owns the selection and learns of changes only through onSwitch,
 * which is tagged with whether the keyboard or the mouse caused it. Keyboard shortcuts step
 * through tabs with getNextIndex, which skips disabled items and wraps at both ends. The
 * scrollable row tracks its visible width and its content width so it can show fade markers at
 * either edge when the tabs overflow.
 */
package compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.material.primarySurface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Constraints

import com.jetbrains.toolbox.fus.FusEnums

import components.layout.ScrollableColumn

import compose.components.decorations.fastTween
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.hoverable
import compose.jewel.cursor
import compose.navigation.ChangeTab
import compose.navigation.ChangeTabBack

import jewel.NoIndication
import jewel.unit

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.DisposableShortcutSubscription
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Vertical padding above and below the tab content area, used by DefaultTabSwitchContentPadding.
 */
private val ContentVerticalPadding = 2.5.unit
/**
 * Height shared by the whole tab row and by each tab, exposed publicly as DefaultTabHeight.
 */
private val TabHeight = 5.5.unit
/**
 * Space placed above a tab's label inside each tab column.
 */
private val TabTopFiller = 1.unit
/**
 * Both weights are Medium, so selecting a tab changes its color but not its text weight.
 */
private val SelectedTabFontWeight = FontWeight.Medium
private val DefaultTabFontWeight = FontWeight.Medium

/**
 * Offset in pixels at which withoutSizeConstraints places a badge: 8 to the right of its anchor,
 * with no vertical shift.
 */
internal val DefaultBadgeOffset = IntOffset(8, 0)

val DefaultTabHeight = TabHeight
/**
 * Content padding with no horizontal inset, only the vertical ContentVerticalPadding.
 */
val DefaultTabSwitchContentPadding = PaddingValues(
    horizontal = 0.unit,
    vertical = ContentVerticalPadding
)

/**
 * Stacks the tab row above the content in a Column; the row lambda gets RowScope so tabs can use
 * row modifiers.
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit
) {
    Column(modifier = modifier) {
        Row { tabRow() }
        tabContent()
    }
}

/**
 * selectedTabIndex must be a valid index into items, because both the indicator and the content
 * look it up directly.
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    tabDelimiter: Dp = APP_HORIZONTAL_PADDING,
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }

    TabSwitchLayout(
        modifier = modifier,
        tabRow = {
            TabSwitchTabRow(
                items = items,
                selectedTabIndex = selectedTabIndex,
                onSwitch = onSwitch,
                edgePadding = edgePadding,
                tabDelimiter = tabDelimiter,
            )
        },
        tabContent = {
            TabSwitchTabContent(
                items = items,
                selectedTabIndex = selectedTabIndex
            )
        }
    )
}

/**
 * Returns the neighbor of currentIndex in the given direction, wrapping around the ends, and keeps
 * stepping while the item it lands on is disabled. With four items, increasing from 3 hits
 * endIndex 3, so it resets to 0; if item 0 is disabled, the recursive call moves on to 1.
 * Decreasing from 0 resets to 3.
 */
internal fun getNextIndex(
    items: List<TabSwitchItem>,
    currentIndex: Int,
    increaseIndex: Boolean
): Int {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    // With a single item there is no other tab to move to, so the current index is returned
    // unchanged, even if that item is disabled.
    if (items.size == 1) {
        return currentIndex
    }

    val delta = if (increaseIndex) 1 else -1
    val endIndex = if (increaseIndex) items.size - 1 else 0
    val resetIndex = if (increaseIndex) 0 else items.size - 1
    // Reaching endIndex wraps to the opposite end instead of stepping out of range.
    val newIndex: Int = if (currentIndex == endIndex) {
        resetIndex
    } else {
        currentIndex + delta
    }

    return if (items[newIndex].enabled) {
        newIndex
    } else {
        // The search continues from the disabled item in the same direction.
        getNextIndex(
            items = items,
            currentIndex = newIndex,
            increaseIndex = increaseIndex,
        )
    }
}

/**
 * Draws the tab buttons and the underline indicator and registers the ChangeTab and ChangeTabBack
 * shortcuts. The shortcut handlers report KEYBOARD as the source, while clicks report MOUSE.
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    tabDelimiter: Dp = APP_HORIZONTAL_PADDING,
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    // The subscription is given selectedTabIndex, and its handlers compute the next tab from the
    // items and index captured in this composition.
    DisposableShortcutSubscription(selectedTabIndex) {
        addShortcut(ChangeTab, true) {
            onSwitch(getNextIndex(items, selectedTabIndex, true), FusEnums.UIGenerator.KEYBOARD)
        }
        addShortcut(ChangeTabBack, true) {
            onSwitch(getNextIndex(items, selectedTabIndex, false), FusEnums.UIGenerator.KEYBOARD)
        }
    }

    // The indicator is a 3 dp bar in the primary color whose position and width come from the
    // selected tab's TabSwitchTabPosition.
    TabSwitchScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier.height(DefaultTabHeight),
        backgroundColor = MaterialTheme.colors.surface,
        edgePadding = edgePadding,
        tabDelimiter = tabDelimiter,
        indicator = { tabPositions ->
            TabRowDefaults.Indicator(
                modifier = Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
                height = 3.dp,
                color = MaterialTheme.colors.primary,
            )
        },
        tabs = {
            items.forEachIndexed { index, entry ->
                key(index, selectedTabIndex) {
                    // The key includes selectedTabIndex, so every selection change gives each tab
                    // a new identity and drops its remembered hover state, focus state and
                    // interaction source.
                    TabButton(
                        item = entry,
                        tooltip = entry.tooltip,
                        selected = index == selectedTabIndex,
                        onClick = { onSwitch(index, FusEnums.UIGenerator.MOUSE) }
                    )
                }
            }
        }
    )
}

/**
 * Shows the selected item's content and fills the available space.
 */
@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier
) {
    require(items.isNotEmpty()) { "Items cannot be empty" }
    Box(modifier = modifier.fillMaxSize()) {
        // While animating, Crossfade composes content for both the old and the new index, and each
        // lambda call reads items with its own targetTabIndex.
        Crossfade(
            targetState = selectedTabIndex,
            animationSpec = fastTween(),
        ) { targetTabIndex ->
            val selectedItem = items[targetTabIndex]

            // Scrollable items get a ScrollableColumn that takes the content padding itself; other
            // items get a plain Column with the padding applied as a modifier.
            if (selectedItem.scrollable) {
                ScrollableColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = selectedItem.contentPadding
                ) { selectedItem.content() }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(selectedItem.contentPadding)
                ) {
                    selectedItem.content()
                }
            }
        }
    }
}

/**
 * Wraps a tab in a TooltipArea only when the item provides a tooltip; otherwise the tab is drawn
 * directly with the same arguments.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TabButton(
    item: TabSwitchItem,
    tooltip: @Composable (() -> Unit)? = null,
    selected: Boolean,
    onClick: () -> Unit,
) {
    if (tooltip != null) {
        TooltipArea(tooltip = tooltip) {
            TabSwitchTab(
                selected = selected,
                onClick = onClick,
                modifier = item.modifier,
                enabled = item.enabled,
                badge = item.badge,
                content = item.tabContent
            )
        }
    } else {
        TabSwitchTab(
            selected = selected,
            onClick = onClick,
            modifier = item.modifier,
            enabled = item.enabled,
            badge = item.badge,
            content = item.tabContent
        )
    }

    item.badge?.let { badgeText ->
        BadgeLayout(badge = badgeText, selected = selected)
    }
}

/**
 * Badge text tagged with layoutId "badge" so a parent layout can find it by that id; its weight
 * follows the selection in the same way as tab labels.
 */
@Composable
private fun BadgeLayout(badge: String, selected: Boolean) {
    Text(
        text = badge,
        modifier = Modifier.layoutId("badge"),
        fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight,
        style = MaterialTheme.typography.body1
    )
}

/**
 * Lets a child draw at its natural size regardless of the parent's limits, while reporting only
 * the parent's maximum width and the child's height.
 */
private fun Modifier.withoutSizeConstraints(offset: IntOffset = DefaultBadgeOffset): Modifier {
    return layout { measurable, constraints ->
        val newConstraints = constraints.copy(
            maxWidth = Constraints.Infinity,
            maxHeight = Constraints.Infinity
        )
        // Only the maximums are lifted; the incoming minimums stay, so the child can grow but
        // cannot shrink below them.
        val placeable = measurable.measure(newConstraints)
        // Inside the zero-sized Box used for badges, the incoming maxWidth is zero, so the badge
        // takes no horizontal room in the row and is drawn past its anchor, 8 px to the right with
        // the default offset.
        layout(constraints.maxWidth, placeable.height) {
            placeable.place(offset)
        }
    }
}

/**
 * A single tab: a selectable, hoverable column that centers its content and animates the label
 * color between the secondary color and the full content color.
 */
@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (TextStyle) -> Unit
) {
    val fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight

    // Hover and focus are tracked locally to highlight the label; both updates are ignored while
    // the tab is disabled.
    val isHovered = remember { mutableStateOf(false) }
    val hasFocus = remember { mutableStateOf(false) }

    // The hand cursor appears only on tabs that are enabled and not already selected.
    val tabModifier = modifier
        .height(DefaultTabHeight)
        .cursor(PointerIcon.Hand, !selected && enabled)

    // NoIndication removes the default press feedback, so the only highlighting comes from the
    // color change below. fillMaxWidth comes last in the chain, after the height, cursor and input
    // modifiers.
    val selectableModifier = tabModifier
        .onFocusChanged { if (enabled) hasFocus.value = it.isFocused }
        .selectable(
            selected = selected,
            interactionSource = remember { MutableInteractionSource() },
            indication = NoIndication,
            enabled = enabled,
            role = Role.Tab,
            onClick = onClick
        )
        .hoverable(
            onEnter = { if (enabled) isHovered.value = true },
            onExit = { if (enabled) isHovered.value = false }
        )
        .fillMaxWidth()

    Column(
        modifier = selectableModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Disabled tabs use the secondary color at disabled alpha, and the same disabled alpha
        // also applies to the selected color and to the badge.
        val unselectedColor = if (enabled) {
            SECONDARY_TEXT_COLOR.current
        } else {
            SECONDARY_TEXT_COLOR.current.copy(alpha = ContentAlpha.disabled)
        }
        val contentAlpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled
        val selectedColor = LocalContentColor.current.copy(alpha = contentAlpha)

        // Any one of selected, hovered or focused highlights the label; only an enabled tab can
        // become hovered or focused here.
        val color = if (selected || isHovered.value || hasFocus.value) {
            selectedColor
        } else {
            unselectedColor
        }
        // The color is animated with fastTween, so label colors fade when tabs switch instead of
        // jumping.
        val animatedColor = animateColorAsState(targetValue = color, animationSpec = fastTween())

        Spacer(Modifier.height(TabTopFiller))
        Row {
            // content receives a subtitle2 style carrying the animated color and the weight, and
            // decides itself how to use that style.
            content(
                MaterialTheme.typography.subtitle2.copy(
                    color = animatedColor.value,
                    fontWeight = fontWeight
                )
            )
            if (badge != null) {
                // requiredSize zero makes the badge add no width to the Row, and
                // withoutSizeConstraints then lets the text measure at full size and draw offset
                // from that point.
                Box(modifier = Modifier
                    .requiredSize(0.unit)
                    .withoutSizeConstraints()
                ) {
                    Text(
                        text = badge,
                        color = MaterialTheme.colors.primary.copy(alpha = contentAlpha),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.body2,
                    )
                }
            }
        }
    }
}

/**
 * A horizontally scrollable tab row with edge fades. It records the visible width of the Surface
 * and the full width of the scrolled content, and hands measurement of the tabs to tabRowContent
 * inside a SubcomposeLayout.
 */
@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colors.primarySurface,
    contentColor: Color = contentColorFor(backgroundColor),
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    tabDelimiter: Dp = APP_HORIZONTAL_PADDING,
    indicator: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit = { tabPositions ->
        TabRowDefaults.Indicator(
            Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
            color = MaterialTheme.colors.secondary.copy(alpha = LocalContentAlpha.current)
        )
    },
    tabs: @Composable () -> Unit
) {
    // Both widths start at Int.MIN_VALUE, so before the first positioning pass they are equal and
    // no fade is shown.
    val tabRowWidth = remember { mutableStateOf(Int.MIN_VALUE) }
    val tabRowContentWidth = remember { mutableStateOf(Int.MIN_VALUE) }
    // Fades are considered only when the content is wider than the row, for example 500 px of tabs
    // in a 300 px row.
    val displayBlinkers by derivedStateOf { tabRowContentWidth.value > tabRowWidth.value }

    Box {
        Surface(
            color = backgroundColor,
            contentColor = contentColor,
            modifier = modifier
                .selectableGroup()
                .onGloballyPositioned {
                    tabRowWidth.value = it.size.width
                }
        ) {
            val scrollState = rememberScrollState()
            val coroutineScope = rememberCoroutineScope()
            // Recreated only if the scroll state or the coroutine scope changes, so it stays the
            // same across recompositions.
            val scrollableTabData = remember(scrollState, coroutineScope) {
                TabSwitchScrollableTabData(
                    scrollState = scrollState,
                    coroutineScope = coroutineScope,
                )
            }
            // the fade at the start is shown once the row is scrolled away from its beginning
            val displayStartBlinker by derivedStateOf {
                displayBlinkers && scrollState.value > 0
            }
            // the fade at the end is shown while part of the content is still hidden on the right
            val displayEndBlinker by derivedStateOf {
                // Continuing the example, the content can scroll by 500 minus 300, so the end fade
                // stays visible until the scroll value reaches 200.
                displayBlinkers && scrollState.value < tabRowContentWidth.value - tabRowWidth.value
            }

            Box {
                // The modifiers apply in order: take the full width, align the content to the
                // start, make it scrollable, clip what lies outside, then report the measured
                // width into tabRowContentWidth.
                SubcomposeLayout(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(Alignment.CenterStart)
                        .horizontalScroll(scrollState)
                        .clipToBounds()
                        .onGloballyPositioned {
                            tabRowContentWidth.value = it.size.width
                        }
                ) { constraints ->
                    tabRowContent(
                        constraints = constraints,
                        edgePadding = edgePadding,
                        tabDelimiter = tabDelimiter,
                        tabs = tabs,
                        selectedTabIndex = selectedTabIndex,
                        indicator = indicator,
                        scrollableTabData = scrollableTabData,
                        tabRowWidth = tabRowWidth,
                    )
                }

                // Fade markers are overlaid on the start and end edges of the Box and fade in and
                // out as the scroll position changes.
                FastFadeInOut(
                    visible = displayStartBlinker,
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    StartBlinker()
                }

                FastFadeInOut(
                    visible = displayEndBlinker,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    EndBlinker()
                }
            }
        }
    }
}

/**
 * Places the indicator at the bottom-left of the row's full width, then shifts it to the tab's
 * left edge and sizes it to the tab's width, animating both when the selected tab changes.
 */
private fun Modifier.tabSwitchTabIndicatorOffset(
    currentTabPosition: TabSwitchTabPosition
): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        // The name and position are exposed to inspection tooling and do not affect layout.
        name = "tabSwitchTabIndicatorOffset"
        value = currentTabPosition
    }
) {
    // composed gives each use site its own animation state, so left and width each animate from
    // their previous values.
    val indicatorOffset = animateDpAsState(currentTabPosition.left, fastTween())
    val currentTabWidth = animateDpAsState(currentTabPosition.width, fastTween())
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset.value)
        .width(currentTabWidth.value)
}
