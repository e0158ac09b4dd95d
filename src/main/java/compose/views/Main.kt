/*
 * Builds the main screen: a header bar with the logo and top-bar controls, an optional enterprise
 * status row, and a strip of three tabs for tools, projects and services, each with its own search
 * filter. Managers come from composition locals, and their flows are collected as Compose state so
 * the screen recomposes when they change. The filter shown in the tab strip is picked from the
 * navigator's current tab, and edits are written back to that same tab's filter. Keyboard
 * shortcuts and tab clicks both switch tabs through the navigator.
 */
package compose.views

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalProjectManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import components.layout.ViewTopSpacer
import compose.components.ProjectsDetectedCallout
import compose.components.ProjectsList
import compose.components.ServicesList
import compose.components.TabSwitchItemImpl
import compose.components.TabSwitchItemTitleImpl
import compose.components.ToolsList
import compose.components.decorations.focusableOnClick
import compose.jewel.HotkeyTooltip
import compose.navigation.ChangeTabToProjects
import compose.navigation.ChangeTabToServices
import compose.navigation.ChangeTabToTools
import compose.views.settings.components.MainTabs
import jewel.JewelTheme
import jewel.body3
import jewel.getUnit
import navigation.LocalNavigator
import navigation.title
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DisposableShortcutSubscription
import unnamed.HEADER_BACKGROUND

/**
 * Renders the whole main page from the model, whose local and manual entries supply the tools and
 * the update badge count, and from selfUpdates, which only the top-bar content receives.
 */
@Composable
internal fun Main(model: ModelJson, selfUpdates: UpdateInfo) {

  val projectManager = LocalProjectManager.current
  val updateManager = LocalUpdateManager.current
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val accountManager = LocalAccountManager.current
  val enterpriseConfig =
    LocalEnterpriseConfigManager.current.solidConfig.collectAsState()
  val checkForUpdatesState =
    LocalApplicationManager.current.checkingForUpdates.collectAsState()

  val projects by projectManager.state.collectAsState()

  // Each tab keeps its own filter as a TextFieldValue, so a tab's text and cursor survive
  // switching to another tab and back.
  var toolFilter by rememberSaveable {
    mutableStateOf(TextFieldValue())
  }

  var projectFilter by rememberSaveable {
    mutableStateOf(TextFieldValue())
  }

  var serviceFilter by rememberSaveable {
    mutableStateOf(TextFieldValue())
  }

  // The tools scroll state is held here in Main rather than inside the tab content, and is handed
  // to ToolsList.
  val toolsListScrollState = rememberScrollState()

  // The inputs are keys: when the project filter text or the project count changes, a fresh
  // LazyListState is created. For example, typing "a" into an unfiltered list, or going from 10 to
  // 11 projects, starts the list again at its first item.
  val projectsListState = rememberSaveable(
    projectFilter.text,
    projects.all().size,
    saver = LazyListState.Saver
  ) {
    LazyListState()
  }

  // Key of the project whose space browse view is open, or null when none is. The services
  // callback sets it and ProjectsList clears it on close.
  var browseSpaceProjectsState by remember {
    mutableStateOf<String?>(null)
  }

  // Clears the tool filter when it holds any text
  val emptyToolFilter = remember { {
    // The lambda is remembered once, so ToolsList gets the same instance on every recomposition,
    // yet each call reads the current filter through the delegated state. The length check avoids
    // a state write when the filter is already empty.
    if (toolFilter.text.length > 0) {
      toolFilter = TextFieldValue("")
    }
  } }

  Column(modifier = Modifier.focusableOnClick()) {
    ViewTopSpacer()

    // Fixed-height header with no elevation; its bottom padding keeps the logo and controls off
    // the lower edge.
    TopAppBar(
      modifier = Modifier.height(getUnit(6)),
      backgroundColor = HEADER_BACKGROUND,
      contentColor = Color.White,
      elevation = getUnit(0),
      contentPadding = PaddingValues(bottom = APP_VERTICAL_PADDING),
    ) {
      val topAppBarTextStyle = MaterialTheme.typography.body2
      Row(Modifier.padding(start = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource("app-logo.svg"),
              contentDescription = "Toolbox",
              modifier = Modifier.size(110.dp, Dp.Unspecified))
      }
      // weight(1F) gives this row all remaining width after the logo, and Arrangement.End then
      // pushes the controls to the right edge.
      Row(Modifier.fillMaxHeight().padding(end = APP_HORIZONTAL_PADDING).weight(1F), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
        CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
          // MainTopBarContent returns a composable lambda, which the trailing () invokes right
          // away inside the alpha provider.
          MainTopBarContent(
            accountManager = accountManager,
            selfUpdates = selfUpdates,
            i18n = i18n,
            topAppBarTextStyle = topAppBarTextStyle,
            checkForUpdatesState = checkForUpdatesState,
            updateManager = updateManager,
            statisticsManager = statisticsManager,
            navigator = navigator
          )()
        }
      }
    }

    val enterpriseAccountProvider = accountManager.enterprise
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()


    // The enterprise row is drawn only while the collected config is non-null; with no config
    // nothing is added between the header and the tabs.
    enterpriseConfig.value?.let { actualConfig ->
      Row(
        modifier = Modifier
          .background(HEADER_BACKGROUND)
          .fillMaxWidth()
          .padding(start = APP_HORIZONTAL_PADDING, top = getUnit(0), end = APP_HORIZONTAL_PADDING, bottom = getUnit(1)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
      ) {
        // A dark theme with white, smaller body text keeps the status readable on the header
        // background colour.
        JewelTheme(darkTheme = true) {
          CompositionLocalProvider(
                  LocalTextStyle provides MaterialTheme.typography.body3,
                  LocalContentColor provides Color.White
          ) {
            EnterpriseStatus(
              i18n, actualConfig,
              enterpriseAuthState, activeEnterpriseAccount,
              accountManager = accountManager,
              enterpriseAccountProvider = enterpriseAccountProvider
            )
          }
        }
      }
    }



    // Counts entries with a pending default update across both lists. For example, 2 local plus 1
    // manual gives 3, shown as the badge "3"; a count of 0 gives no badge because takeIf returns
    // null.
    val updatesCount = model.local.count { it.defaultUpdate != null } +
            model.manual.count { it.defaultUpdate != null }

    // The Unit key means the shortcuts are registered once rather than on each recomposition. Each
    // action goes through a helper that takes the statistics manager and navigator.
    DisposableShortcutSubscription(Unit) {
      addShortcut(ChangeTabToTools) {
        changeTabToToolsAction(statisticsManager, navigator)
      }
      addShortcut(ChangeTabToProjects) {
        changeTabToProjectsAction(statisticsManager, navigator)
      }
      addShortcut(ChangeTabToServices) {
        changeTabToServicesAction(statisticsManager, navigator)
      }
    }

    // The order of this list must match the Tab enum order, since currentTab indexes it by the
    // navigator's tab ordinal and onTabChanged maps the clicked index back to a Tab by ordinal:
    // Tools is 0, Projects 1, Services 2.
    MainTabs(listOf(
        TabSwitchItemTitleImpl(
          Tab.Tools.title,
          badge = updatesCount.takeIf { it > 0 }?.toString(),
          tooltip = {
            HotkeyTooltip(text = i18n.tr("Switch to tools"),
                          combinations = arrayOf(ChangeTabToTools))
          },
          scrollable = false,
          contentPadding = PaddingValues(getUnit(0)),
          content = {
            ToolsList(
              model = model,
              filter = toolFilter.text,
              scrollState = toolsListScrollState,
              onToolLaunching = emptyToolFilter,
              onToolInstalling = emptyToolFilter
            )
          }),

        TabSwitchItemImpl(
          tabContent = @Composable { style ->
            Text(text = Tab.Projects.title,
                 style = style)
            // The callout appears beside the Projects title whenever at least one project exists.
            if (projects.all().isNotEmpty()) ProjectsDetectedCallout()
          },
          tooltip = {
            HotkeyTooltip(text = i18n.tr("Switch to projects"),
                          combinations = arrayOf(ChangeTabToProjects))
          },
          scrollable = false,
          contentPadding = PaddingValues(),
          content = {
            ProjectsList(projects = projects,
                         filter = projectFilter.text,
                         state = projectsListState,
                         browseSpaceProjectKey = browseSpaceProjectsState,
                         onBrowseSpaceProjectClose = { browseSpaceProjectsState = null },
                         onClearFilter = { projectFilter = TextFieldValue("") }
            )
          }),

        TabSwitchItemImpl(
          tabContent = MainTabTitles.services,
          tooltip = {
            HotkeyTooltip(text = i18n.tr("Switch to services"),
                          combinations = arrayOf(ChangeTabToServices))
          },
          scrollable = false,
          contentPadding = PaddingValues(),
          content = {
            ServicesList(filter = serviceFilter.text) { projectKey ->
              navigator.changeTab(Tab.Projects)
              // The filter is cleared so the chosen project is not hidden after the switch; this
              // also changes a key of projectsListState, so the list starts from its first item.
              projectFilter = TextFieldValue("")
              // Storing the key makes ProjectsList open that project's browse view.
              browseSpaceProjectsState = projectKey
            }
          })),

      currentTab = navigator.mainPageTab.ordinal,
      currentFilter = when (navigator.mainPageTab) {
        // Every tab other than Tools and Projects shares the services filter.
        Tab.Tools ->     toolFilter
        Tab.Projects ->    projectFilter
        else -> serviceFilter
      },

      onTabChanged = { newIndex, generator ->
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
        navigator.changeTab(Tab.values().first { it.ordinal == newIndex })
      },
      onFilterChanged = { filter ->
        when (navigator.mainPageTab) {
          // Uses the same tab-to-filter mapping as currentFilter, so typed text always lands in
          // the filter currently shown.
          Tab.Tools -> toolFilter = filter
          Tab.Projects -> projectFilter = filter
          else -> serviceFilter = filter
        }
      }
    )
  }
}
