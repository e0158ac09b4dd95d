/*
 * Renders the tool list: installed tools as keyboard-navigable, reorderable items, then
 * collapsible groups for manually and automatically detected tools and for remote tools not yet
 * installed, all narrowed by a filter string. Each installed entry passes through ToolItem, and
 * the results it returns (their key and onEnter) drive the shortcut handlers. Selection is held as
 * a paired index and key, changed only under a shared mutex by coroutines from the remembered
 * scope. Each group's open state is a nullable local override that falls back to a storage flag,
 * and a toggle writes both. The measured viewport size and the scroll state reach descendants
 * through the two composition locals declared here.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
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
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.ScrollableColumn
import compose.components.layout.CollapsibleColumn
import compose.components.decorations.rememberResettableState
import compose.components.dragAndDrop.Reorderable
import compose.components.dragAndDrop.move
import compose.navigation.DragDown
import compose.navigation.Hotkey
import compose.navigation.DragUp
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription

/**
 * The zero default applies only to readers outside the provider that ToolsList sets up, which
 * supplies the measured viewport.
 */
internal val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { IntSize.Zero }

/**
 * Has no usable default: reading it outside a provider throws IllegalStateException with "Not
 * set", so only descendants of ToolsList's CompositionLocalProvider can read it.
 */
internal val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> = compositionLocalOf {
  error("Not set")
}

/**
 * Shows only NoToolsMessage when every section is empty after filtering. Otherwise onToolLaunching
 * fires before a launch, onToolLaunched on openTool's completion callback, and onToolInstalling is
 * handed to the available-tools content.
 */
@Composable
fun ToolsList(
  model: ModelJson,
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
  val density = LocalDensity.current.density
  val i18n = LocalI18n.current

  val informationalOnboardingFulfilled by onboardingManager.informationalOnboardingFinished.collectAsState()

  // Set at most once, the first time onboarding is unfinished and an installed entry exists;
  // nothing here resets it, so the onboarding hint stays tied to that tool even after filtering or
  // list changes.
  var firstInstalledEntryModel by remember {
    mutableStateOf<ApplicationManagerModelLocalEntryModel?>(null)
  }

  var size by remember { mutableStateOf(IntSize.Zero) }
  // Selection is an index into installedTools plus the key of that item; -1 and null mean nothing
  // is selected. Every change updates both together under the mutex so they stay paired.
  val selectedIndexState = remember { mutableStateOf(-1) }
  var selectedIndex by selectedIndexState
  val selectedKeyState = remember { mutableStateOf<ApplicationIdAndChannel?>(null) }
  var selectedKey by selectedKeyState
  // Serializes the coroutines that each shortcut and the LaunchedEffect start, so one handler's
  // read-modify-write of index and key cannot interleave with another's.
  val mutex = remember { Mutex() }
  val scope = rememberCoroutineScope()

  val listIsFiltered = filter.isNotEmpty()

  if (!informationalOnboardingFulfilled && firstInstalledEntryModel == null) {
    model.local.firstOrNull { it.isInstalled }?.let {
      firstInstalledEntryModel = it
    }
  }

  // Each filtered local entry becomes the value ToolItem returns; the shortcuts below read its key
  // and call its onEnter, and the header content receives the whole list.
  val installedTools = model.local.filter { it.matches(filter) }
    .map { entry ->
      // Onboarding hints stay on the first installed tool only
      val suppressOnboarding = !(firstInstalledEntryModel?.let { f ->
        f.feedItem.applicationType == entry.feedItem.applicationType && f.channelId == entry.channelId
      } ?: false)
      val parentKey = ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId)
      // key(parentKey) ties each item's remembered state, such as the opening flag, to its
      // application type and channel rather than its position, so filtering or reordering does not
      // hand that state to another tool.
      key(parentKey) {
        // Opening falls back to false by itself after 3000 ms; nothing else here sets it back to
        // false.
        val openingState = rememberResettableState(false, 3000L)
        var opening by openingState
        ToolItem(
          parentKey,
          {
            // This is the action ToolItem runs on Enter: it marks the item as opening and reports
            // the launch as a keyboard launch of an installed tool.
            opening = true
            onToolLaunching()
            openTool(
              applicationManager,
              statisticsManager,
              entry,
              FusEnums.UIGenerator.KEYBOARD,
              FusEnums.ToolType.INSTALLED,
            ) {
              onToolLaunched()
            }
          },
        ) { isSelected, isDraggable, onUninstalling ->
          Column {
            InstalledTool(
              entry,
              isDraggable,
              isSelected,
              model.remote.any { i -> i.feedItem.applicationType == entry.feedItem.applicationType },
              opening,
              suppressOnboarding,
              if (entry.settingsModel.resharper != null) {
                null
              } else {
                LaunchInstalledTool(onToolLaunching, applicationManager, statisticsManager, entry, openingState, onToolLaunched)
              },
              onUninstalling,
            )
            // Private open items are left out; each remaining one is shown as a child row with its
            // own launch action.
            entry.openItems.filter { f -> !f.isPrivate }.forEach { openItem ->
              ChildTool(openItem, LaunchChildInstalledTool(onToolLaunching, applicationManager, statisticsManager, entry, openItem, onToolLaunched))
            }
          }
        }
      }
    }

  val manuallyInstalledTools = model.manual.filter { it.matches(filter) }
  val automaticallyInstalledTools = model.auto.filter { it.matches(filter) }
  // Built from all local entries rather than the filtered ones, so a remote tool that is already
  // installed stays out of Available even when the filter hides its installed row.
  val installedToolsTypes = model.local.map { it.feedItem.applicationType }.toSet()
  val appsToInstall = model.remote.filter {
    !installedToolsTypes.contains(it.feedItem.applicationType)
  }
  val matchedAppsToInstall = if (filter.isEmpty()) {
    appsToInstall
  } else {
    // rankedByMatch pairs each app with a score; for example, scores 5, 0 and 3 give the order 5
    // then 3, and the 0 is dropped. Without a filter, uninstalled remote tools keep the remote
    // order.
    appsToInstall.map { it.rankedByMatch(filter) }.filter { (_, scoreRemote) -> scoreRemote > 0 }
      .sortedByDescending { (_, scoreRemote) -> scoreRemote }
      .map { (app, _) -> app }
  }

  val storage by storageManager.storage.collectAsState()
  val hasFresh = appsToInstall.any {
    storage.getFreshnessPeriodFor(it.feedItem.applicationType, it.feedItem.launched?.date).let { period ->
      it.installedBuilds.isEmpty() && period != null && period.isFresh && period.freshness == Freshness.Unseen
    }
  }

  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val enterpriseConfig by enterpriseConfigManager.solidConfig.collectAsState()
  // Null means the stored preference applies. The value is recomputed when the filter or match
  // count changes: with no filter the group is forced closed once an enterprise config exists, and
  // with a filter it is open exactly when something matches.
  var manuallyInstalledToolsOpenState by remember(filter, manuallyInstalledTools.size) {
    mutableStateOf<Boolean?>(
      when {
        filter.isEmpty() -> if (enterpriseConfig == null) null else false
        else -> manuallyInstalledTools.isNotEmpty()
      }
    )
  }
  // Same scheme for automatically installed tools, without the enterprise-config rule.
  var automaticallyInstalledToolsShown by remember(filter, automaticallyInstalledTools.size) {
    mutableStateOf<Boolean?>(
      when {
        filter.isEmpty() -> null
        else -> automaticallyInstalledTools.isNotEmpty()
      }
    )
  }
  // Same scheme again for the Available group, keyed on the number of ranked matches.
  var availableToolsShown by remember(filter, matchedAppsToInstall.size) {
    mutableStateOf<Boolean?>(
      when {
        filter.isEmpty() -> null
        else -> matchedAppsToInstall.isNotEmpty()
      }
    )
  }

  // Returning here skips the LaunchedEffect and the shortcut subscription, so no keyboard handlers
  // are registered while the message shows.
  if (installedTools.isEmpty() && manuallyInstalledTools.isEmpty() && automaticallyInstalledTools.isEmpty() && matchedAppsToInstall.isEmpty()) {
    NoToolsMessage()
    return
  }
  // Runs when the item count changes and looks up the kept key's new position; if that tool is
  // gone, the index becomes -1 and the key is cleared, so a removed tool cannot stay selected.
  LaunchedEffect(installedTools.size) {
    mutex.withLock {
      selectedIndex = installedTools.indexOfFirst { it.key == selectedKey }
      if (selectedIndex == -1) {
        selectedKey = null
      }
    }
  }
  // Number of rows PageUp and PageDown move by.
  val pageSize = 9
  DisposableShortcutSubscription(installedTools) {
    // Ctrl/Cmd+Shift+Down and Up move the selected tool itself one place and store the new order.
    addShortcut(DragDown, true) {
      moveToolItemTo(listIsFiltered, scope, mutex, selectedIndexState, applicationManager, selectedKeyState, installedTools, 1)
    }
    addShortcut(DragUp, true, MoveToolItemUp(installedTools, listIsFiltered, scope, mutex, selectedIndexState, applicationManager, selectedKeyState))
    // Home and End only need a non-empty list; they select the first or last item even when
    // nothing was selected.
    addShortcut(Hotkey(Key.MoveHome.nativeKeyCode), true) {
      scope.launch {
        mutex.withLock {
          if (installedTools.isEmpty()) {
            return@withLock
          }
          selectedIndex = 0
          selectedKey = installedTools[0].key
        }
      }
    }
    addShortcut(Hotkey(Key.MoveEnd.nativeKeyCode), true) {
      scope.launch {
        mutex.withLock {
          if (installedTools.isEmpty()) {
            return@withLock
          }
          selectedIndex = installedTools.size - 1
          selectedKey = installedTools[selectedIndex].key
        }
      }
    }
    addShortcut(Hotkey(Key.PageUp.nativeKeyCode), true) {
      scope.launch {
        mutex.withLock {
          if (selectedIndex == -1 || installedTools.isEmpty()) {
            return@withLock
          }
          // Moves back by at most nine and stops at 0; for example, index 12 goes to 3 and index 4
          // goes to 0. Nothing happens when there is no selection.
          selectedIndex -= if (selectedIndex < pageSize) selectedIndex else pageSize
          selectedKey = installedTools[selectedIndex].key
        }
      }
    }
    addShortcut(Hotkey(Key.PageDown.nativeKeyCode), true) {
      scope.launch {
        mutex.withLock {
          if (selectedIndex == -1 || installedTools.isEmpty()) {
            return@withLock
          }
          // Moves forward by at most nine, capped at the last index; for example, with 15 items
          // and index 10, toMove is 4 and the selection ends at 14.
          val toMove = pageSize.coerceAtMost(installedTools.size - 1 - selectedIndex)
          selectedIndex += toMove
          selectedKey = installedTools[selectedIndex].key
        }
      }
    }
    addShortcut(Hotkey(Key.DirectionDown.nativeKeyCode), true) {
      scope.launch {
        mutex.withLock {
          // With nothing selected, Down picks the first item; at the last item getOrNull returns
          // null and the selection stays put.
          if (selectedIndex == -1) {
            if (installedTools.isEmpty()) {
              return@withLock
            }
            selectedIndex = 0
            selectedKey = installedTools[0].key
          } else {
            installedTools.getOrNull(selectedIndex + 1)?.let {
              selectedKey = it.key
              selectedIndex += 1
            }
          }
        }
      }
    }
    addShortcut(Hotkey(Key.DirectionUp.nativeKeyCode), true) {
      scope.launch {
        mutex.withLock {
          // At index 0, or with nothing selected, the previous index is negative, getOrNull yields
          // null and nothing changes, so Up never starts a selection.
          installedTools.getOrNull(selectedIndex - 1)?.let {
            selectedKey = it.key
            selectedIndex -= 1
          }
        }
      }
    }
    addShortcut(Hotkey(Key.Enter.nativeKeyCode)) {
      scope.launch {
        mutex.withLock {
          // Launches the selected item through its onEnter; nothing happens when the index is -1
          // or out of range.
          installedTools.getOrNull(selectedIndex)?.onEnter()
        }
      }
    }
  }

  // Holds the tool waiting for uninstall confirmation. Manual rows and the header content set it,
  // and both dialog callbacks clear it, which closes the dialog.
  val uninstallingToolStateHolder = remember { mutableStateOf<ToolUninstallInfo?>(null) }
  var uninstallingToolState by uninstallingToolStateHolder
  UninstallToolDialog(
    uninstallingToolState,
    { uninstallingToolState = null },
    { uninstallingToolState = null }
  )
  // Shared flag handed to the available-tools content.
  val availableToolsToggling = remember { mutableStateOf(false) }

  ScrollableColumn(
    modifier = Modifier.fillMaxSize()
      .onGloballyPositioned {
        // Stores the viewport size divided by the density; e.g. 1200x800 px at density 2.0 gives
        // 600x400.
        size = IntSize((it.size.width / density).roundToInt(), (it.size.height / density).roundToInt())
      },
    scrollState = scrollState,
  ) {
    // Descendants rely on both locals, and LocalViewportScrollState throws if read outside this
    // provider.
    CompositionLocalProvider(
      LocalViewportSize provides size,
      LocalViewportScrollState provides scrollState,
    ) {
      // Effective open states: a non-null local override wins, otherwise the stored flag applies.
      val manualExpanded = manuallyInstalledToolsOpenState ?: storage.displayManuallyInstalledTools
      val autoExpanded = automaticallyInstalledToolsShown ?: storage.displayAutomaticallyInstalledTools
      val availableExpanded = availableToolsShown ?: storage.displayAvailableTools
      // In onMove, after move() the dragged key sits at index to, so its application id is sent
      // along with the full new key order to reorderTools in a coroutine.
      if (installedTools.isNotEmpty()) {
        // An installed tool dragged by its handle and dropped on another keeps the new order.
        Reorderable(onMove = { from, to ->
          val reordered = installedTools.map { it.key }.toMutableList().move(from, to)
          scope.launch { applicationManager.reorderTools(reordered, reordered[to].applicationId.value) }
        }) {
          Column {
            ToolsListHeaderContent(
              i18n, filter, model, applicationManager, statisticsManager, installedTools,
              manuallyInstalledTools.isNotEmpty(), automaticallyInstalledTools.isNotEmpty(), matchedAppsToInstall.isNotEmpty(),
              density, listIsFiltered, uninstallingToolStateHolder, selectedIndexState,
            )
          }
        }
      }
      // Each group below opens and closes on a click on its title; the choice is kept in storage.
      @Composable
      fun DetectedToolsGroup(title: String, tools: List<ApplicationManagerModelLocalEntryModel>, expanded: Boolean, toolType: FusEnums.ToolType, onToggle: () -> Unit) {
        // An empty group is not drawn at all, title included.
        if (tools.isEmpty()) return
        CollapsibleColumn(title, onToggle, expanded) {
          tools.forEach { entry ->
            ManuallyInstalledTool(entry, { uninstallingToolState = it }) {
              // Mouse launches report the group's tool type; the automatic group reports
              // INSTALLED.
              openTool(applicationManager, statisticsManager, entry, FusEnums.UIGenerator.MOUSE, toolType, onLaunch = onToolLaunched)
            }
          }
        }
      }
      DetectedToolsGroup(i18n.tr("Manually installed"), manuallyInstalledTools, manualExpanded, FusEnums.ToolType.MANUALLY_INSTALLED) {
        // A toggle writes the negation of the current effective state to both the override and
        // storage; for example, a null override with a stored true shows the group open, and a
        // click sets both to false.
        manuallyInstalledToolsOpenState = !manualExpanded
        storageManager.storage.update { it.copy(displayManuallyInstalledTools = !manualExpanded) }
      }
      DetectedToolsGroup(i18n.tr("Installed automatically"), automaticallyInstalledTools, autoExpanded, FusEnums.ToolType.INSTALLED) {
        automaticallyInstalledToolsShown = !autoExpanded
        storageManager.storage.update { it.copy(displayAutomaticallyInstalledTools = !autoExpanded) }
      }
      if (matchedAppsToInstall.isNotEmpty()) {
        CollapsibleColumn(i18n.tr("Available"), {
          availableToolsShown = !availableExpanded
          storageManager.storage.update { it.copy(displayAvailableTools = !availableExpanded) }
        }, availableExpanded) {
          // The content call returns a function, which is then applied to this column's receiver.
          ToolsListAvailableToolsContent(matchedAppsToInstall, onToolInstalling, 0, availableToolsToggling)(this)
        }
      }
    }
  }
}
