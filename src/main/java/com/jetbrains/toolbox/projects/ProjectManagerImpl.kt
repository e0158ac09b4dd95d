/*
 * Gathers projects from every source into one StateFlow of ProjectsModel. A collector coroutine is
 * started for each source at construction, with a reason chosen by the source's type.
 * Dominating-tool changes and settings changes arrive through the public methods. updateProjects
 * rebuilds the whole model under a mutex from each source's current list, so overlapping triggers
 * run one after another.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.datamodel.project.ProjectsUpdateReason
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper.mergeAndFilter
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Joins the projects of every source into one model: local projects merged by path, with the
 * hidden, favourite and default-open settings and the dominating tools applied, and remote projects
 * as they come.
 */
class ProjectManagerImpl(
    private val projectSources: List<ProjectSource<out Project>>,
    val statisticsManager: StatisticsManager,
    private val vcsInfoProvider: SpaceVcsInfoProvider,
    private val settingsManager: SettingsManager,
    private val openItemManager: OpenItemManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectManager, CoroutineScope {

    /**
     * Starts as an empty model. Each update replaces it whole; it is never edited in place.
     */
    private val _state = MutableStateFlow(ProjectsModel())
    override val state: StateFlow<ProjectsModel> = _state.asStateFlow()

    /**
     * Serialises updateProjects, so two rebuilds never interleave their reads of source state or
     * their writes of the model.
     */
    private val lock = Mutex()

    /**
     * Written by setLocalDominatingItems and read inside updateProjects from other threads.
     */
    @Volatile
    private var localDominatingItems: List<ApplicationManagerModelLocalEntry> = emptyList()

    init {
        // Any source that is neither IntelliJ nor Space is reported with VS_PROJECTS_CHANGED.
        projectSources.forEach { source ->
            val reason = when (source) {
                is IntelliJProjectSource -> ProjectsUpdateReason.INTELLIJ_PROJECTS_CHANGED
                is SpaceProjectSource -> ProjectsUpdateReason.SPACE_PROJECTS_CHANGED
                else -> ProjectsUpdateReason.VS_PROJECTS_CHANGED
            }
            launch { ProjectUpdateCollector(source, this@ProjectManagerImpl, reason).run() }
        }
        // The reporter gets the current model first and then later values. As a StateFlow
        // collector, it may skip intermediate values.
        launch { state.collect(ProjectStatusReporter(this, this@ProjectManagerImpl)) }
    }

    override suspend fun refreshModel(reason: ProjectSourceUpdateReason) {
        // Only asks each source to reload; this method does not rebuild the model itself.
        projectSources.forEach { it.updateRequest.emit(reason) }
    }

    /**
     * A new handler is created on each call and holds only a reference to this manager.
     */
    suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) =
        ProjectSettingsChangeHandler(this).onSettingsChange(oldSettings, newSettings)

    fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
        // Equal lists skip the rebuild. The check and the assignment are not atomic, so two close
        // calls can both launch updates; the mutex then runs them one after another.
        if (items == localDominatingItems) return
        localDominatingItems = items
        launch { updateProjects(ProjectsUpdateReason.DOMINATING_TOOLS_CHANGED) }
    }

    /**
     * The reason is only logged. Every call rebuilds from all sources regardless of the reason.
     */
    suspend fun updateProjects(reason: ProjectsUpdateReason) = lock.withLock {
        Logger.debug("Updating projects model, reason: $reason")
        val all = projectSources.flatMap { it.projects.value }
        val remoteProjects = all.filterIsInstance<RemoteProject>()
        // Maps each remote URL to its Space domain. If two projects share a URL, the later
        // project's domain wins.
        val spaceDomainsByUrls = remoteProjects.associate { it.remoteUrl to it.domain }
        // Local projects first go through mergeAndFilter with the dominating tools, open items and
        // settings. Each one then gets matching Space VCS info.
        val localProjects = all.filterIsInstance<LocalProject>()
            .mergeAndFilter(localDominatingItems, openItemManager, settingsManager)
            .map { project ->
                val spaceInfos = vcsInfoProvider.provideInfosIfExist(spaceDomainsByUrls, project.vcsInfo)
                // Projects with no Space match keep their original object. Otherwise, VCS entries
                // whose remote URL has Space info are replaced by that info. For example, {a, b}
                // with Space info b' for b's URL becomes {a, b'}.
                if (spaceInfos.isEmpty()) project
                else project.copy(vcsInfo = project.vcsInfo.filter { info -> spaceInfos.none { it.remoteUrl == info.remoteUrl } }.toSet() + spaceInfos)
            }
        // Assigning the value publishes the new model; StateFlow does not re-emit a value equal to
        // the current one.
        _state.value = ProjectsModel(localProjects, remoteProjects)
    }
}
