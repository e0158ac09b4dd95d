/*
 * Builds the main window screen: a header bar with update, settings and what's-new actions, an
 * optional enterprise status row, and three tabs for tools, projects and services. Managers and
 * the navigator come from composition locals, and their flows are collected as Compose state so
 * the header and tabs recompose when those flows emit. The navigator's current tab decides which
 * of three separate filter texts is shown and edited. Keyboard shortcuts and tab clicks both
 * switch tabs through navigator.changeTab, so the header actions and the active filter follow the
 * same tab value.
 */
package compose.views

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import kotlinx.coroutines.launch
import navigation.Screen
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalProjectManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import components.layout.ViewTopSpacer
import compose.components.NewToolsList
import compose.components.ProjectsDetectedCallout
import compose.components.ProjectsList
import compose.components.ServicesList
import compose.components.TabSwitchItemImpl
import compose.components.TabSwitchItemTitleImpl
import compose.components.decorations.focusableOnClick
import compose.jewel.HotkeyTooltip
import compose.navigation.ChangeTabToProjects
import compose.navigation.ChangeTabToServices
import compose.navigation.ChangeTabToTools
import compose.views.settings.components.MainTabs
import jewel.JewelTheme
import jewel.body3
import jewel.unit
import navigation.LocalNavigator
import navigation.title
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DisposableShortcutSubscription
import unnamed.HEADER_BACKGROUND
import unnamed.HEADER_COLOR
import unnamed.PRIMARY_BUTTON_COLOR

/**
 * Composes the whole main screen. model supplies the local and manual entries counted for the
 * tools tab badge. toolsListViewModel is passed straight to the tools list. selfUpdates sets the
 * tint of the check-for-updates icon and supplies the feed item for the what's-new icon.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Main(
  model: ModelJson,
  toolsListViewModel: ToolsListViewModel,
  selfUpdates: UpdateInfo,
) {
  // Every manager is read from a composition local, so Main has to be composed inside providers
  // that set these locals.
  val projectManager = LocalProjectManager.current
  val updateManager = LocalUpdateManager.current
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val accountManager = LocalAccountManager.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  // A null enterprise config means no enterprise status row is drawn below the header.
  val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState()
  val applicationManager = LocalApplicationManager.current
  val checkingForUpdatesState = applicationManager.checkingForUpdates.collectAsState()

  val projectsState = projectManager.state.collectAsState()
  // Each tab keeps its own saveable filter, so switching tabs keeps the text typed in each one,
  // and the text is restored along with saved UI state.
  val filterState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val projectFilterState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val serviceFilterState = rememberSaveable { mutableStateOf(TextFieldValue("")) }

  // The tools list scroll position uses plain rememberScrollState, so it is kept only while Main
  // stays in the composition.
  val toolsListScrollState = rememberScrollState()
  // The keys recreate the list state whenever the project filter text or the number of projects
  // changes. For example, typing one more letter in the projects filter, or a scan that finds one
  // more project, scrolls the list back to the top. LazyListState.Saver keeps the position across
  // a saved-state restore when neither key has changed.
  val projectListScrollState = rememberSaveable(
    projectFilterState.value.text,
    projectsState.value.all().size,
    saver = LazyListState.Saver,
  ) {
    LazyListState()
  }

  // Holds the space projects name sent from the Services tab, with null meaning none is shown. The
  // Services callback first clears the project filter so old text cannot hide the requested
  // projects, then stores the name and switches to the Projects tab. ProjectsList sets it back to
  // null when the user closes that view. It uses plain remember, so it is not restored with saved
  // state.
  var browseSpaceProjectsState by remember { mutableStateOf<String?>(null) }

  // Remembered, so the same lambda instance reaches the tools list on every recomposition. It
  // reads filterState when it is called, and it writes only when the text is non-empty, which
  // skips a state write that would change nothing.
  val emptyToolFilter = remember {
    {
      if (filterState.value.text.isNotEmpty()) {
        filterState.value = TextFieldValue("")
      }
    }
  }

  Column(modifier = Modifier.focusableOnClick()) {
    ViewTopSpacer()
    // Header bar. Its action icons on the right appear only while the Tools tab is current.
    TopAppBar(
      modifier = Modifier.height(6.unit),
      backgroundColor = HEADER_BACKGROUND,
      contentColor = Color.White,
      elevation = 0.unit,
      contentPadding = PaddingValues(bottom = APP_VERTICAL_PADDING),
      content = {
        val headerTextStyle = MaterialTheme.typography.body2
        Row(
          modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Image(
            painter = painterResource("app-logo.svg"),
            contentDescription = "Toolbox",
            modifier = Modifier.size(width = 110.dp, height = Dp.Unspecified),
          )
        }
        Row(
          modifier = Modifier
            .fillMaxHeight()
            .padding(end = APP_HORIZONTAL_PADDING)
            .weight(1f),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.End,
        ) {
          CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
            if (navigator.mainPageTab == Tab.Tools) {
              // The update runs as a coroutine launched on updateManager, so the click handler
              // returns at once. The button is shown only while hasUpdate reports true.
              if (updateManager.hasUpdate()) {
                TextButton(
                  onClick = { updateManager.launch { updateManager.update(false) } },
                  modifier = Modifier
                    .padding(end = 3.unit)
                    .scale(0.95f)
                    .pointerHoverIcon(PointerIcon.Hand),
                ) {
                  Text(
                    text = i18n.tr("Update"),
                    color = PRIMARY_BUTTON_COLOR,
                    style = headerTextStyle,
                  )
                }
              }
              Box {
                TooltipArea(
                  modifier = Modifier.clickable(!checkingForUpdatesState.value.running) {
                    applicationManager.launch { refreshApplicationsList(applicationManager) }
                  },
                  tooltip = {
                    Text(
                      text = if (checkingForUpdatesState.value.running) {
                        i18n.tr("Checking for Toolbox App updates…")
                      } else {
                        i18n.tr("Check for Toolbox App updates")
                      },
                      style = headerTextStyle,
                    )
                  },
                ) {
                  Icon(
                    painterResource("tab-check-for-updates.svg"),
                    contentDescription = "Check for updates",
                    tint = if (selfUpdates.updateAvailable) {
                      Color.White
                    } else Color(0xFF888888),
                  )
                }
                // The spinner uses matchParentSize inside the same Box, so it draws over the check
                // icon, 3dp inside its edges, and only while a check is running.
                if (checkingForUpdatesState.value.running) {
                  JewelTheme(true) {
                    CircularProgressIndicator(
                      modifier = Modifier
                        .matchParentSize()
                        .padding(3.dp),
                      color = Color.White,
                      strokeWidth = 2.dp,
                    )
                  }
                }
              }
              TooltipArea(
                tooltip = {
                  Text(
                    text = i18n.tr("Application settings"),
                    color = Color.White,
                    style = headerTextStyle,
                  )
                },
              ) {
                // Opens a new Settings screen through the navigator.
                Icon(
                  painterResource("tab-settings.svg"),
                  contentDescription = "Settings",
                  tint = Color.White,
                  modifier = Modifier
                    .padding(start = 2.unit)
                    .clickable { navigator.navigate(Screen.Settings()) },
                )
              }
              val currentFeedItem = selfUpdates.currentFeedItem
              // Collected from storage, so the what's-new icon updates when the stored build
              // number changes.
              val lastShownBuildNumber = LocalStorageManager.current.storage.collectAsState().value.lastShownWhatsNewBuildNumber

              if (shouldShowWhatsNewIcon(selfUpdates, currentFeedItem, lastShownBuildNumber)) {
                TooltipArea(
                  tooltip = {
                    Text(
                      text = i18n.tr("What's new in Toolbox App"),
                      color = Color.White,
                      style = headerTextStyle,
                    )
                  },
                ) {
                  Icon(
                    painterResource("tab-whats-new.svg"),
                    contentDescription = "What's new",
                    tint = Color.White,
                    modifier = Modifier
                      .padding(start = 2.unit)
                      .clickable { currentFeedItem?.let { navigator.navigate(Screen.WhatsNewInCurrentApp(it)) } },
                  )
                }
              }
            }
          }
        }
      }
    )
    // These auth and account flows are collected even when there is no enterprise config. The
    // State objects are passed on unread, so EnterpriseStatus reads the values itself.
    val enterpriseAccountProvider = accountManager.enterprise
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()
    enterpriseConfig.value?.let { actualConfig ->
      Row(
        modifier = Modifier
          .background(color = HEADER_BACKGROUND)
          .fillMaxWidth()
          .padding(
            start = APP_HORIZONTAL_PADDING,
            top = 0.unit,
            end = APP_HORIZONTAL_PADDING,
            bottom = 1.unit,
          ),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        JewelTheme(true) {
          CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body3,
            LocalContentColor provides Color.White,
          ) {
            EnterpriseStatus(
              i18n, actualConfig, enterpriseAuthState, activeEnterpriseAccount,
              accountManager = accountManager,
              enterpriseAccountProvider = enterpriseAccountProvider,
            )
          }
        }
      }
    }

    // The badge counts the entries that have a default update in both lists. For example, 2 local
    // and 1 manual give "3". A count of 0 becomes null through takeIf, so no badge is shown.
    val updatesCount = model.local.count { it.defaultUpdate != null } +
      model.manual.count { it.defaultUpdate != null }

    DisposableShortcutSubscription(Unit) {
      // The hotkeys go through navigator.changeTab like tab clicks do, but they skip the
      // statistics logging that onTabChanged does.
      addShortcut(ChangeTabToTools) { navigator.changeTab(Tab.Tools) }
      addShortcut(ChangeTabToProjects) { navigator.changeTab(Tab.Projects) }
      addShortcut(ChangeTabToServices) { navigator.changeTab(Tab.Services) }
    }

    // Picks the filter that belongs to the current tab. The else branch covers Services and any
    // other tab value, which matches the write-back in onFilterChanged.
    var filter = when (navigator.mainPageTab) {
      Tab.Tools -> filterState.value
      Tab.Projects -> projectFilterState.value
      else -> serviceFilterState.value
    }

    // The tab index passed in and out is the Tab ordinal, so the order of items must match the
    // declaration order of Tab: Tools, Projects, Services. onTabChanged logs a switch statistic
    // before changing tabs. It maps the index back by ordinal, and first throws if no Tab has that
    // ordinal.
    MainTabs(
      items = listOf(
        TabSwitchItemTitleImpl(
          title = Tab.Tools.title,
          badge = updatesCount.takeIf { it > 0 }?.toString(),
          tooltip = {
            HotkeyTooltip(
              text = i18n.tr("Switch to tools"),
              hotkeys = arrayOf(ChangeTabToTools),
            )
          },
          contentPadding = PaddingValues(0.unit),
          scrollable = false,
          content = {
            NewToolsList(
              toolsListViewModel = toolsListViewModel,
              filter = filterState.value.text,
              scrollState = toolsListScrollState,
              onToolLaunching = emptyToolFilter,
              onToolInstalling = emptyToolFilter,
            )
          },
        ),
        TabSwitchItemImpl(
          tabContent = { style ->
            Text(text = Tab.Projects.title, style = style)
            if (projectsState.value.all().isNotEmpty()) {
              // The callout appears next to the Projects title once any project is known.
              ProjectsDetectedCallout()
            }
          },
          tooltip = {
            HotkeyTooltip(
              text = i18n.tr("Switch to projects"),
              hotkeys = arrayOf(ChangeTabToProjects),
            )
          },
          contentPadding = PaddingValues(),
          scrollable = false,
          content = {
            ProjectsList(
              projects = projectsState.value,
              filter = projectFilterState.value.text,
              state = projectListScrollState,
              browseSpaceProjectKey = browseSpaceProjectsState,
              onBrowseSpaceProjectClose = { browseSpaceProjectsState = null },
              onClearFilter = { projectFilterState.value = TextFieldValue("") }
            )
          },
        ),
        TabSwitchItemImpl(
          tabContent = { style -> Text(text = Tab.Services.title, style = style) },
          tooltip = {
            HotkeyTooltip(
              text = i18n.tr("Switch to services"),
              hotkeys = arrayOf(ChangeTabToServices),
            )
          },
          contentPadding = PaddingValues(),
          scrollable = false,
          content = {
            ServicesList(
              filter = serviceFilterState.value.text,
              onBrowseSpaceProjectsRequest = { spaceProjectsName ->
                projectFilterState.value = TextFieldValue("")
                browseSpaceProjectsState = spaceProjectsName
                navigator.changeTab(Tab.Projects)
              },
            )
          },
        ),
      ),
      currentTab = navigator.mainPageTab.ordinal,
      currentFilter = filter,
      onTabChanged = { newIndex, generator ->
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
        val tab = Tab.values().first { it.ordinal == newIndex }
        navigator.changeTab(tab)
      },
      onFilterChanged = {
        when (navigator.mainPageTab) {
          // Writes the new text to the filter of the tab that is current now, mirroring how filter
          // is chosen above. Tabs other than Tools and Projects all write to the services filter.
          Tab.Tools -> filterState.value = it
          Tab.Projects -> projectFilterState.value = it
          else -> serviceFilterState.value = it
        }
      },
    )
  }
}
