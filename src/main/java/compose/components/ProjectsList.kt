/*
 * Builds the Projects tab from the projects model. Local and remote projects are filtered by the
 * search text; local ones are sorted and remote ones are grouped by Space domain. Everything is
 * flattened into one list of header, row and hint items that KeyboardNavigationList draws and
 * navigates. Each section reads its folded state from storage when the list is built, and its
 * header toggle gets the index that header takes in the flat list. LocalProjectRow and
 * RemoteProjectRow draw the rows, and openProject logs a launch counter before opening a project
 * on a coroutine scope.
 */
package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.space
import com.jetbrains.toolbox.valueMatches
import compose.components.decorations.SecondaryText
import compose.components.layout.ItemMenu
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import compose.jewel.HotkeyEffect
import compose.jewel.TooltipArea
import compose.navigation.ProjectAddToFavorites
import compose.navigation.ProjectHide
import jewel.DropdownItem
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.APP_HORIZONTAL_PADDING

/**
 * Used as the domain of the local section. It keys that section's folded state in
 * displayProjectLists and its header item "header-Local", next to the Space domains that key the
 * other sections.
 */
private const val LOCAL_LIST = "Local"

/**
 * The Projects tab: local projects, then the projects of each connected Space organization, each
 * list under a header that folds it away (remembered in storage). Arrows, Page Up/Down, Home/End
 * move the current row, Enter opens it, Alt+= marks it favourite and Alt+Delete hides it.
 * [browseSpaceProjectKey] names the Space domain whose list should be shown; it is handed back
 * through [onBrowseSpaceProjectClose] once the list is scrolled to it.
 */
@Composable
fun ProjectsList(
    projects: ProjectsModel,
    filter: String,
    state: LazyListState,
    browseSpaceProjectKey: String?,
    onBrowseSpaceProjectClose: () -> Unit,
    onClearFilter: () -> Unit,
) {
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    val storageManager = LocalStorageManager.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val spaceProvider = LocalAccountManager.current.space
    val scope = rememberCoroutineScope()
    // Kept as a State rather than delegated, so section() reads storage.value while building and
    // the State itself can be handed to ToggleListAction.
    val storage = storageManager.storage.collectAsState()
    val spaceInstances by LocalServiceManager.current.space.serviceInstances.collectAsState()
    val model by applicationManager.state.collectAsState()
    // Domains of the connected Space instances; LocalProjectRow gets them to tell which local
    // projects came from Space.
    val domains = spaceInstances.map { it.domain }
    // Created once and kept across recompositions; the per-project flags in openingStates come
    // from its getOrPut.
    val statesHolder = remember { ResettableStatesHolder(scope, 3000L) }
    statesHolder.rememberResettableListState(projects)

    // A project passes when either its name or its displayed path matches the filter. Only local
    // projects are sorted, in their natural order.
    val localProjects = projects.localProjects
        .filter { valueMatches(it.name, filter) || valueMatches(it.displayPath, filter) }
        .sorted()
    // Same match test as the local list. A domain with no matching project gets no key here, which
    // is why the sections below fall back to orEmpty().
    val remoteByDomain = projects.remoteProjects
        .filter { valueMatches(it.name, filter) || valueMatches(it.displayPath, filter) }
        .groupBy { it.domain }
    // Only installed tools are offered in the Clone menu of remote rows, each identified by its
    // application type and channel.
    val cloneTools = model.local.filter { it.isInstalled }.map {
        ToolEntryForCloning(ApplicationIdAndChannel(it.feedItem.applicationType, it.channelId), it.feedItem.name, it.feedItem.icon)
    }

    // The empty view appears only when nothing at all is left: no matching local project, no
    // matching remote project and no connected Space instance. With a connected instance, its
    // section and hint still show even when the filter matches nothing.
    if (localProjects.isEmpty() && remoteByDomain.isEmpty() && spaceInstances.isEmpty()) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(i18n.tr("No projects found"), style = MaterialTheme.typography.subtitle1)
            if (filter.isNotEmpty()) LinkButton(i18n.tr("Clear search"), onClearFilter)
        }
        return
    }

    // Headers and rows in display order. section() appends to this list, so items.size at the
    // start of a section is the index its header takes.
    val items = mutableListOf<ListItem>()
    fun section(domain: String, title: String, rows: List<ListItem>) {
        // A section with no stored entry starts expanded; for example, a fresh storage shows every
        // list open.
        val expanded = storage.value.displayProjectLists[domain] ?: true
        val expandedState = mutableStateOf(expanded)
        // items.size is the header's coming index. With 4 local rows expanded, the local header is
        // 0 and the first Space header is 5.
        val toggle = ToggleListAction(scope, expandedState, domain, storageManager, state, items.size, storage)
        items += ListItem(key = "header-$domain", isHeader = true) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = toggle)
                    .padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrow shows the value read from storage when the list was built, not
                // expandedState.
                Text((if (expanded) "▾ " else "▸ ") + title, style = MaterialTheme.typography.subtitle1)
            }
        }
        // A folded section adds only its header, so its rows are neither drawn nor reachable by
        // keyboard.
        if (expanded) items += rows
    }

    // Built beforehand so that openingStates[i] belongs to localProjects[i] inside mapIndexed.
    val openingStates = localProjects.map { statesHolder.getOrPut(it, scope) }
    section(LOCAL_LIST, i18n.tr("Local"), localProjects.mapIndexed { i, project ->
        val opening = openingStates[i]
        // Enter on the current row runs the same kind of open action as a click on it.
        ListItem(project.key(), onEnter = OpenProjectAction(project, opening, statisticsManager, applicationManager, scope) {}) { current ->
            LocalProjectRow(project, current, domains, opening, statisticsManager, applicationManager, scope)
        }
    })
    // Space sections follow the order of spaceInstances, whether or not they have matching
    // projects.
    spaceInstances.forEach { instance ->
        val rows = remoteByDomain[instance.domain].orEmpty()
        section(instance.domain, instance.name, rows.map { project ->
            ListItem(project.key()) { RemoteProjectRow(project, cloneTools, applicationManager) }
        } + if (rows.isEmpty()) listOf(ListItem("hint-${instance.domain}") {
            ProjectsListSpaceHint(spaceInstances, instance.domain, spaceProvider.accounts, i18n, osIntegration)()
        }) else emptyList())
    }

    // Runs again whenever browseSpaceProjectKey changes; a null key does nothing. If no header
    // "header-<domain>" exists the scroll is skipped, but onBrowseSpaceProjectClose still runs, so
    // the request is cleared either way.
    LaunchedEffect(browseSpaceProjectKey) {
        val key = browseSpaceProjectKey ?: return@LaunchedEffect
        val index = items.indexOfFirst { it.key == "header-$key" }
        if (index >= 0) state.animateScrollToItem(index)
        onBrowseSpaceProjectClose()
    }

    KeyboardNavigationList(items, state, Modifier.fillMaxSize())
}

/**
 * Draws one local project: its title, then either its path or "Opening…" while opening is true, a
 * favourite button and an actions menu. The favourite and hide hotkeys are bound only while this
 * row is current, so they act on that row alone.
 */
@Composable
private fun LocalProjectRow(
    project: LocalProject,
    current: Boolean,
    spaceDomains: List<String>,
    opening: androidx.compose.runtime.MutableState<Boolean>,
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
    scope: CoroutineScope,
) {
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    val osIntegration = LocalOsIntegration.current
    // Rebuilt on every recomposition and shared by the hotkeys, the favourite button and the Hide
    // menu entry.
    val toggleFavorite = ToggleFavoriteAction(settingsManager, project)
    val hide = HideProjectAction(settingsManager, project)
    if (current) {
        HotkeyEffect(ProjectAddToFavorites, toggleFavorite)
        HotkeyEffect(ProjectHide, hide)
    }
    // The hint names what the button will do next, so it flips with project.favorite.
    val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")
    LargeItem(
        title = { ClonedFromSpaceTitle(project, spaceDomains, i18n)(project.name) },
        onClick = OpenProjectAction(project, opening, statisticsManager, applicationManager, scope) {},
        isSelected = current,
        description = { SecondaryText(if (opening.value) i18n.tr("Opening…") else project.displayPath) },
        menu = {
            TooltipArea({ ProjectTooltip(current, hint)() }) { ProjectFavoriteButton(project, hint, toggleFavorite)() }
            ItemMenu(
                i18n.tr("Project actions"),
                listOf(
                    DropdownItem(i18n.tr("Open"), "open"),
                    DropdownItem(i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegration.getFileManagerName()), "locate"),
                    DropdownItem(i18n.tr("Hide from list"), "hide"),
                ),
                onSelect = {
                    when (it) {
                        "open" -> OpenProjectAction(project, opening, statisticsManager, applicationManager, scope) {}()
                        "locate" -> osIntegration.openPath(project.path)
                        "hide" -> hide()
                    }
                },
            )
        },
    )
}

/**
 * Each installed tool adds one Clone entry, keyed by the string of its ApplicationIdAndChannel.
 * onSelect matches the key back to the tool with first(), then runs the clone in a coroutine
 * launched on applicationManager.
 */
@Composable
private fun RemoteProjectRow(project: RemoteProject, tools: List<ToolEntryForCloning>, applicationManager: ApplicationManager) {
    val i18n = LocalI18n.current
    LargeItem(
        title = { ItemTitle(project.name) },
        description = { SecondaryText(project.displayPath) },
        menu = {
            ItemMenu(
                i18n.tr("Clone"),
                tools.map { DropdownItem(i18n.tr("Clone with {{tool}}", "tool" to it.name), it.applicationIdAndChannel.toString()) },
                onSelect = { key ->
                    val tool = tools.first { it.applicationIdAndChannel.toString() == key }
                    applicationManager.launch { SpaceCloneAction(applicationManager, tool, project)() }
                },
            )
        },
    )
}

/** Opens a local project in its default tool and logs the launch. */
internal fun openProject(
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit,
    project: LocalProject,
    generator: FusEnums.UIGenerator,
) {
    // All work runs in one coroutine on the given scope. The launch counter is logged before the
    // project is opened.
    scope.launch {
        statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
            action = FusEnums.UIAction.LAUNCH
            this.generator = generator
        }
        // Uses the open item whose application type and channel match the project's default. If
        // none match, the first open item is used; first() throws when openItems is empty.
        val openItem = project.openItems.firstOrNull {
            it.applicationType == project.defaultOpenItem.applicationId && it.channelId == project.defaultOpenItem.channelId
        } ?: project.openItems.first()
        applicationManager.openProject(project.path, openItem, project.openItems)
        // Called only after applicationManager.openProject has returned inside the coroutine.
        onProjectLaunched()
    }
}
