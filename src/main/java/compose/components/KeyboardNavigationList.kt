/*
 * Shows items in a LazyColumn and moves a current row in response to keyboard shortcuts. The
 * current row lives in two remembered states, its index and its key. Every shortcut action
 * receives these together with the list state, padding, density, scope and one shared mutex, so
 * moves and the key-based resync after list changes run one at a time. Headers render as sticky
 * headers, and the other items receive the current index so they can mark themselves.
 */
package compose.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.platform.LocalDensity
import compose.navigation.Hotkey
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription

/**
 * A lazy list whose current row follows the arrow, Page Up/Down and Home/End keys and opens with
 * Enter; header items stick to the top and are never current.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KeyboardNavigationList(
    items: List<ListItem>,
    state: LazyListState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Serialises every index change between the shortcut actions and the resync below.
    val mutex = remember { Mutex() }
    // -1 means there is no current row yet.
    val currentIndex = remember { mutableStateOf(-1) }
    // An empty key means no row; the key is what lets the selection stay on the same row when
    // items are added, removed or reordered.
    val currentKey = remember { mutableStateOf("") }

    // The current row follows its key when the list changes, and is dropped when it is gone.
    LaunchedEffect(items.map { it.key }) {
        // indexOfFirst gives -1 when the key is gone, which clears the current row; headers never
        // match.
        mutex.withLock { currentIndex.value = items.indexOfFirst { !it.isHeader && it.key == currentKey.value } }
    }
    DisposableShortcutSubscription(items) {
        // Shortcuts are matched by the key's native code.
        fun key(key: Key) = Hotkey(key.nativeKeyCode)
        addShortcut(key(Key.DirectionUp), true, MoveUp(items, contentPadding, density, scope, mutex, state, currentIndex, currentKey))
        addShortcut(key(Key.DirectionDown), true, MoveDown(items, contentPadding, density, scope, mutex, state, currentIndex, currentKey))
        addShortcut(key(Key.PageUp), true, PageUp(state, items, currentIndex, contentPadding, density, scope, mutex, currentKey))
        addShortcut(key(Key.PageDown), true, PageDown(items, state, contentPadding, density, scope, mutex, currentIndex, currentKey))
        addShortcut(key(Key.MoveHome), true, MoveUpSkippingHeader(items, currentIndex, contentPadding, density, scope, mutex, state, currentKey))
        addShortcut(key(Key.MoveEnd), true, MoveToLastItem(items, contentPadding, density, scope, mutex, state, currentIndex, currentKey))
        addShortcut(key(Key.Enter), action = EnterCurrentItem(scope, mutex, items, currentIndex))
    }

    LazyColumn(modifier, state, contentPadding) {
        items.forEachIndexed { i, item ->
            if (item.isHeader) {
                // Sticky headers use the item key as their LazyColumn key just as regular rows do,
                // so keys must be unique across both.
                stickyHeader(item.key) { with(StickyHeaderContent(item)) { invoke() } }
            } else {
                // i is the position in items with headers counted, which is the same index space
                // as currentIndex.
                item(item.key) { KeyboardNavigationItemContent(item, i, currentIndex)(this) }
            }
        }
    }
}
