/*
 * Builds a keyboard- and pointer-driven dropdown: an anchor toggles a shared expanded flag, and a
 * Material DropdownMenu renders the items while that flag is true. The list extensions choose
 * which item keyboard arrows move to, skipping non-clickable entries, and the row composable draws
 * each entry with hover or selection highlighting. Dropdown owns the highlighted index, reports
 * picks through onItemClick and routes every close path through one callback that clears the
 * expanded flag. It also copies the expanded flag into an optional blocking overlay and clears it
 * when it leaves the composition.
 */
package jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import compose.components.decorations.hoverable
import compose.jewel.cursor

import unnamed.DIVIDER_COLOR
import unnamed.MENU_HOVER_BACKGROUND

internal val DefaultDropdownItemPadding = PaddingValues(2.unit, 1.unit)

/**
 * Convenience overload that wraps a plain string as the item's content.
 */
fun <T> DropdownItem(text: String, value: T, enabled: Boolean = true, readOnly: Boolean = false) =
  DropdownItem(value, enabled, readOnly) { Text(text) }

/**
 * Returns the nearest clickable index above the selection, or the same index when there is none,
 * so Up stops at the top instead of wrapping. With clickable flags [true, false, true] and
 * selection 2 it returns 0, and from 0 it stays at 0. An out-of-range selection such as -1 jumps
 * to the last clickable item, or to -1 when no item is clickable.
 */
internal fun List<DropdownItem<*>>.getPrevItemIndex(selectedIndex: Int): Int {
  return if (indices.contains(selectedIndex)) {
    // Find the last clickable item before the selection
    val idx =
      withIndex().indexOfLast() { (index, item) ->
        index < selectedIndex && item.clickable
      }
    // If index is not found return the original selection
    if (idx == -1) selectedIndex else idx
  } else {
    // If the index is not in the range of items, start from bottom
    getLastItemIndex()
  }
}

/**
 * Mirror of getPrevItemIndex: with flags [true, false, true] and selection 0 it returns 2, from 2
 * it stays at 2, and -1 jumps to the first clickable item.
 */
internal fun List<DropdownItem<*>>.getNextItemIndex(selectedIndex: Int): Int {
  return if (indices.contains(selectedIndex)) {
    // Find the first clickable item after the selection
    val idx =
      withIndex().indexOfFirst() { (index, item) ->
        index > selectedIndex && item.clickable
      }
    // If index is not found return the original selection
    if (idx == -1) selectedIndex else idx
  } else {
    // If the index is not in the range of items, start from top
    getFirstItemIndex()
  }
}

/**
 * Gives -1 when no item is clickable, which keeps the selection out of range.
 */
internal fun List<DropdownItem<*>>.getFirstItemIndex(): Int {
  return indexOfFirst() { item -> item.clickable }
}

internal fun List<DropdownItem<*>>.getLastItemIndex(): Int {
  return indexOfLast() { item -> item.clickable }
}

/**
 * Draws one menu row. Read-only or disabled rows are neither highlighted nor clickable, but they
 * still receive the selected flag.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun <T> DropdownItem(item: DropdownItem<T>, selected: Boolean, onClick: () -> Unit) {
  var hovered by remember { mutableStateOf(false) }
  val finalEnabled: Boolean = !item.readOnly && item.enabled
  // Hover and keyboard selection share one highlight, so a pointer-hovered row and an
  // arrow-selected row can both show it at once.
  val backgroundColor = if ((hovered || selected) && finalEnabled) {
    MENU_HOVER_BACKGROUND.current
  } else {
    Color.Transparent
  }

  Row(
    modifier = Modifier.background(backgroundColor)
      .fillMaxWidth()
      .sizeIn(minWidth = 160.dp, minHeight = 4.unit, maxWidth = 280.dp)
      .cursor(PointerIcon.Hand, finalEnabled)
      .hoverable(onEnter = { hovered = true }, onExit = { hovered = false })
      .let {
        // The click fires on pointer release and is attached only when the row is enabled, so
        // disabled rows ignore presses entirely.
        if (finalEnabled) it.onPointerEvent(PointerEventType.Release) { onClick() } else it
      }
      .padding(DefaultDropdownItemPadding),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Read-only is checked first, so a read-only row keeps 0.74 even when it is also disabled.
    val finalAlpha = if (item.readOnly) {
      0.74f
    } else if (item.enabled) {
      1.0f
    } else {
      0.38f
    }
    CompositionLocalProvider(
      LocalContentAlpha provides finalAlpha,
      LocalTextStyle provides MaterialTheme.typography.body1,
    ) { item.content(this, selected) }
  }
}

@Composable
fun <T> Dropdown(
  items: List<DropdownItem<T>>,
  onItemClick: (T) -> Unit,
  onClose: () -> Unit = {},
  onOpen: () -> Unit = {},
  modifier: Modifier = Modifier,
  dropdownMenuModifier: Modifier = Modifier,
  enabled: Boolean = true,
  expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
  anchorIndication: Indication? = ripple(bounded = false),
  anchor: @Composable () -> Unit,
) {
  val blockingOverlayState = LocalBlockingOverlayState.current
  val dropdownFocusRequester = remember { FocusRequester() }
  val dropdownInteractionSource = remember { MutableInteractionSource() }
  // -1 means nothing is highlighted, so the first Down goes to the first clickable item and the
  // first Up to the last. The value is remembered across openings and is not reset on close.
  var dropdownSelectedIndex by remember { mutableStateOf(-1) }

  // Every menu-side close goes through this callback so the expanded flag is cleared before the
  // caller's onClose runs.
  val finalOnClose =
    remember(expandedState, onClose) {
      {
        expandedState.value = false
        onClose()
      }
    }

  Box(
    modifier =
    modifier
      .onPreviewKeyEvent { false }
      .clickable(
        interactionSource = dropdownInteractionSource,
        indication = anchorIndication,
        enabled = enabled,
        onClickLabel = null,
        role = Role.Button,
        onClick = {
          expandedState.value = !expandedState.value
          if (expandedState.value) {
            onOpen()
          } else {
            onClose()
          }
        },
      )
      .cursor(PointerIcon.Hand, enabled),
    contentAlignment = Alignment.Center,
  ) {
    Row {
      // A disabled anchor draws its content at the disabled alpha.
      val alpha = if (enabled) LocalContentAlpha.current else ContentAlpha.disabled
      CompositionLocalProvider(LocalContentAlpha provides alpha) { anchor() }
    }

    CompositionLocalProvider(LocalElevationOverlay provides DropdownElevationOverlay) {
      DropdownMenu(
        expanded = expandedState.value,
        onDismissRequest = remember(finalOnClose) { { finalOnClose() } },
        modifier =
        Modifier.focusRequester(dropdownFocusRequester)
          .focusable()
          .onPreviewKeyEvent { event ->
            // Keyboard navigation inside the open menu
            if (event.type != KeyEventType.KeyDown || !expandedState.value) {
              return@onPreviewKeyEvent false
            }
            when (event.key) {
              Key.DirectionUp -> {
                dropdownSelectedIndex = items.getPrevItemIndex(dropdownSelectedIndex)
                true
              }
              Key.DirectionDown -> {
                dropdownSelectedIndex = items.getNextItemIndex(dropdownSelectedIndex)
                true
              }
              Key.Enter -> {
                // Enter with no valid clickable selection closes the menu without calling
                // onItemClick.
                items.getOrNull(dropdownSelectedIndex)
                  ?.takeIf { it.clickable }
                  ?.let { onItemClick(it.value) }
                finalOnClose()
                true
              }
              Key.Escape -> {
                finalOnClose()
                true
              }
              else -> false
            }
          }
          .then(dropdownMenuModifier),
        offset = DpOffset(0.dp, 1.unit),
      ) {
        // Runs when the menu content enters composition and requests focus for the focusable menu
        // modifier, so its preview key handler receives arrow, Enter and Escape keys.
        LaunchedEffect(Unit) { dropdownFocusRequester.requestFocus() }
        items.forEachIndexed { index, item ->
          if (item === DropdownItem.delimiter) {
            Divider(Modifier.padding(vertical = 0.5.unit), color = DIVIDER_COLOR.current)
            return@forEachIndexed
          }
          DropdownItem(item, selected = index == dropdownSelectedIndex) {
            onItemClick(item.value)
            finalOnClose()
          }
        }
      }
    }
  }

  // Reruns whenever the expanded flag changes and copies it into the overlay state, if one is
  // provided.
  LaunchedEffect(expandedState.value) {
    if (blockingOverlayState != null) {
      blockingOverlayState.displayed = expandedState.value
    }
  }
  // Hides the overlay when the dropdown leaves the composition, even if the menu was still open.
  DisposableEffect(Unit) { onDispose { blockingOverlayState?.displayed = false } }
}
