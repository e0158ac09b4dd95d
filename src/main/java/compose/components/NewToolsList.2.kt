/*
 * Renders a searchable list of installed tools, followed by a collapsible section of available
 * tools, and adds keyboard selection over the installed rows. Installed entries that match the
 * filter become NewToolItem rows keyed by channel id, and each row keeps its own launching flag;
 * available tools are put through rankedByMatch only while a filter is set. One selected index is
 * shared with the rows through selectedIndexState. Shortcut handlers move it under a mutex, and a
 * LaunchedEffect re-finds it from the remembered tool id whenever the filtered count changes. If
 * both filtered lists are empty, only a no-tools message is composed.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalToolManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import components.layout.ScrollableColumn
import compose.components.decorations.rememberResettableState
import compose.navigation.DragDown
import compose.navigation.Hotkey
import compose.navigation.DragUp
import compose.components.dragAndDrop.Reorderable
import compose.components.layout.CollapsibleColumn
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription


/**
 * onToolLaunching is called before a launch starts, while onToolLaunched is handed down into the
 * launch path; scrollState is also exposed to descendants as LocalViewportScrollState.
 */
@Composable
fun NewToolsList(
    toolsListViewModel: ToolsListViewModel,
    filter: String = "",
    scrollState: ScrollState = rememberScrollState(),
    onToolLaunching: () -> Unit = {},
    onToolLaunched: () -> Unit = {},
    onToolInstalling: () -> Unit = {},
) {
    val applicationManager = LocalApplicationManager.current
    val onboardingManager = LocalOnboardingManager.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    // Raw density factor, used to turn pixel sizes into dp-like values for the viewport and for
    // InstalledToolsContent.
    val localDensity = LocalDensity.current.density
    val i18n = LocalI18n.current
    val toolManager = LocalToolManager.current

    val informationalOnboardingFulfilled by onboardingManager.informationalOnboardingFinished.collectAsState()
    // Kept as a State object as well as delegated, because NewToolsListFilterContent is given the
    // State itself.
    val installedToolsState = toolsListViewModel.installed.collectAsState()
    val installedTools by installedToolsState
    val availableTools by toolsListViewModel.available.collectAsState()

    // Set at most once, because the block below only writes while the value is null, and nothing
    // here clears it again; rows compare against it with !=, so the match depends on
    // InstalledToolViewState equality.
    val firstInstalledEntryModelState = remember {
        mutableStateOf<InstalledToolViewState?>(null)
    }
    var viewportSize by remember {
        mutableStateOf(IntSize.Zero)
    }
    // -1 means no selection. The first Down or Up then lands on row 0, because -1+1 = 0 and -1-1 =
    // -2 is clamped to 0.
    val selectedIndexState = remember { mutableStateOf(-1) }
    var selectedIndex by selectedIndexState
    // Channel id of the row last picked by keyboard, used to find the same tool again after the
    // list changes.
    var userSelectedToolId by remember { mutableStateOf<ChannelId?>(null) }
    // Serialises the launched shortcut coroutines and the LaunchedEffect, so quick repeated keys
    // never interleave their read-modify-write of selectedIndex.
    val mutex = remember { Mutex() }
    val scope = rememberCoroutineScope()

    val searchMode = filter.isNotEmpty()
    // Until onboarding is finished, the first ready installed tool keeps the onboarding hint
    if (!informationalOnboardingFulfilled && firstInstalledEntryModelState.value == null) {
        // An entry with non-null progress is skipped, so a tool still in progress never takes the
        // hint.
        val firstInstalledEntryModel = installedTools.firstOrNull { it.progress == null }
        if (firstInstalledEntryModel != null) {
            firstInstalledEntryModelState.value = firstInstalledEntryModel
        }
    }

    val filteredInstalledTools = installedTools
        .filter { it.matches(filter) }
        .map { entry ->
            val suppressOnboarding = firstInstalledEntryModelState.value != entry
            val channelId = entry.channelId
            // key(channelId) binds the remembered launching state to the tool, so filtering or
            // reordering cannot move a row's state onto another tool.
            key(channelId) {
                // Set to true when a launch starts; created with a 3000 ms timeout.
                val launchingState = rememberResettableState(initialState = false, timeoutMs = 3000)

                NewToolItem(
                    key = channelId,
                    onEnter = {
                        // Enter on the selected row: the same launch as a click, logged as a keyboard one.
                        launchingState.value = true
                        onToolLaunching()
                        openTool(toolManager, statisticsManager, entry, FusEnums.UIGenerator.KEYBOARD, FusEnums.ToolType.INSTALLED, null, NewToolsListLaunchedCallback(onToolLaunched))
                    },
                    content = { isSelected, isDraggable, onUninstalling ->
                        Column {
                            InstalledTool(
                                entry,
                                toolsListViewModel,
                                isDraggable,
                                isSelected,
                                true,
                                launchingState.value,
                                suppressOnboarding,
                                {
                                    // Builds the click launcher for this entry and invokes it at
                                    // once through the trailing ().
                                    NewToolsListLaunchTool(
                                        onToolLaunching = onToolLaunching,
                                        toolManager = toolManager,
                                        statisticsManager = statisticsManager,
                                        entry = entry,
                                        openingState = launchingState,
                                        onToolLaunched = onToolLaunched
                                    )()
                                },
                                onUninstalling
                            )
                            (entry.openItems?.filter { !it.isPrivate } ?: emptyList()).forEach { openItem ->
                                ChildTool(
                                    openItem = openItem,
                                    onLaunch = NewToolsListLaunchChildTool(onToolLaunching = onToolLaunching,
                                            toolManager = toolManager,
                                            statisticsManager = statisticsManager,
                                            entry = entry,
                                            item = openItem,
                                            onToolLaunched = onToolLaunched)
                                )
                            }
                        }
                    })
            }
        }

    // With no filter, available tools keep the order the view model gives.
    val filteredAvailableTools = if (filter.isEmpty()) {
        availableTools
    } else {
        availableTools.rankedByMatch(filter)
    }

    val storage by storageManager.storage.collectAsState()
    val isAnyAvailableToolNew = filteredAvailableTools.any { it.isFresh }

    // Re-created when the filter or the match count changes, which discards any search-time
    // toggle. No filter gives null, so the stored preference is used; a filter with 2 matches
    // gives true, and one with 0 matches gives false.
    val availableToolsVisibleState = remember(filter, filteredAvailableTools.size) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableTools.isNotEmpty())
    }

    val noToolsFound = filteredInstalledTools.isEmpty() &&
        filteredAvailableTools.isEmpty()

    // This return comes before the LaunchedEffect, the shortcut subscription and both dialogs, so
    // none of them are in the composition while the message is shown.
    if (noToolsFound) {
        NoToolsMessage()
        return
    }

    // Keyed on size alone, so a change that keeps the count does not re-run this. Example: tool B
    // was selected at index 2 and the filter narrows the list to [B, D], giving index 0; if B is
    // filtered out, the index becomes -1 and the id is cleared, so the next Down starts at row 0.
    LaunchedEffect(filteredInstalledTools.size) {
        mutex.withLock {
            val indexToSelect = filteredInstalledTools.indexOfFirst {
                it.key == userSelectedToolId
            }
            selectedIndex = indexToSelect

            if (selectedIndex == -1) {
                userSelectedToolId = null
            }
        }
    }

    // Rows skipped by PageUp and PageDown.
    val pageSize = 9
    // The handlers capture this list, so the subscription is keyed on it and read indices always
    // refer to the list being shown.
    DisposableShortcutSubscription(filteredInstalledTools) {
        // DragDown and DirectionDown perform the same one-row step, as do DragUp and DirectionUp.
        addShortcut(DragDown, true) {
            scope.launch {
                mutex.withLock {
                    // Needed because lastIndex is -1 on an empty list, and coerceIn(0, -1) throws
                    // for an empty range.
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    // Clamped at both ends: on 5 rows, index 4 stays 4.
                    selectedIndex = (selectedIndex + 1).coerceIn(0, filteredInstalledTools.lastIndex)
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(DragUp, true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    selectedIndex = (selectedIndex - 1).coerceIn(0, filteredInstalledTools.lastIndex)
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(Hotkey(Key.MoveHome.nativeKeyCode), true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    selectedIndex = 0
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(Hotkey(Key.MoveEnd.nativeKeyCode), true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    selectedIndex = filteredInstalledTools.lastIndex
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(Hotkey(Key.PageUp.nativeKeyCode), true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    // From index 3, 3-9 = -6 is clamped to 0.
                    selectedIndex = (selectedIndex - pageSize).coerceIn(0, filteredInstalledTools.lastIndex)
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(Hotkey(Key.PageDown.nativeKeyCode), true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    // From index 3, the result is 12 on 20 rows, but on 10 rows it is clamped to
                    // 9.
                    selectedIndex = ((selectedIndex + pageSize)).coerceIn(0, filteredInstalledTools.lastIndex)
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(Hotkey(Key.DirectionDown.nativeKeyCode), true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    selectedIndex = (selectedIndex + 1).coerceIn(0, filteredInstalledTools.lastIndex)
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        addShortcut(Hotkey(Key.DirectionUp.nativeKeyCode), true) {
            scope.launch {
                mutex.withLock {
                    if (filteredInstalledTools.isEmpty()) return@withLock
                    selectedIndex = (selectedIndex - 1).coerceIn(0, filteredInstalledTools.lastIndex)
                    userSelectedToolId = filteredInstalledTools[selectedIndex].key
                }
            }
        }
        // getOrNull makes Enter do nothing at -1 or at a stale index; the row's onEnter runs while
        // the lock is held.
        addShortcut(Hotkey(Key.Enter.nativeKeyCode)) {
            scope.launch {
                mutex.withLock {
                    filteredInstalledTools.getOrNull(selectedIndex)?.onEnter?.invoke()
                }
            }
        }
    }

    // Both dialogs are driven by these nullable holders, and each of their two callbacks resets
    // the holder to null, which closes the dialog.
    val selectedToolToUninstallToolStateHolder = remember {
        mutableStateOf<ToolUninstallInfo?>(null)
    }
    val newSelectedToolToUninstallToolStateHolder = remember {
        mutableStateOf<NewToolUninstallInfo?>(null)
    }

    UninstallToolDialog(
        selectedToolToUninstallToolStateHolder.value,
        { selectedToolToUninstallToolStateHolder.value = null },
        { selectedToolToUninstallToolStateHolder.value = null }
    )

    NewUninstallToolDialog(
        newSelectedToolToUninstallToolStateHolder.value,
        { newSelectedToolToUninstallToolStateHolder.value = null },
        { newSelectedToolToUninstallToolStateHolder.value = null }
    )

    ScrollableColumn(
        modifier = Modifier.fillMaxSize()
            .onGloballyPositioned {
                // Stores the viewport in dp-like units by dividing pixels by the density.
                viewportSize = IntSize((it.size.width / localDensity).roundToInt(), (it.size.height / localDensity).roundToInt())
            },
        scrollState = scrollState
    ) {
        // Gives descendants the measured viewport size and the shared scroll state.
        CompositionLocalProvider(
            LocalViewportSize provides viewportSize,
            LocalViewportScrollState provides scrollState
        ) {
            // A search-time toggle wins; when it is null, the stored preference decides.
            val availableToolsShown = availableToolsVisibleState.value ?: storage.displayAvailableTools
            // The tool model keeps no order of its own, so a drop is not stored.
            Reorderable(onMove = { _, _ -> }) {
                // collapsible = false keeps the Installed section always open.
                CollapsibleColumn(
                    title = i18n.trc("Installed tools list header title", "Installed"),
                    collapsible = false,
                    body = { NewToolsListFilterContent(filter, installedToolsState, i18n, toolsListViewModel, statisticsManager) },
                    reorderable = {
                        InstalledToolsContent(filteredInstalledTools, filteredAvailableTools.isNotEmpty(), localDensity, searchMode,
                            newSelectedToolToUninstallToolStateHolder, selectedIndexState)(this)
                    },
                )
            }
            // The Available section is left out entirely when there are no available tools to
            // show.
            if (filteredAvailableTools.isNotEmpty()) {
                CollapsibleColumn(
                    title = i18n.trc("Available tools list header title", "Available"),
                    onClick = {
                        // While searching the choice lasts until the filter changes; otherwise it is stored.
                        if (searchMode) availableToolsVisibleState.value = !availableToolsShown
                        else storageManager.storage.update { it.copy(displayAvailableTools = !availableToolsShown) }
                    },
                    expanded = availableToolsShown,
                ) {
                    // index > 0 is true for every row except the first.
                    filteredAvailableTools.forEachIndexed { index, tool ->
                        AvailableTool(tool, false, index > 0, onToolInstalling)
                    }
                }
            }
        }
    }
}
