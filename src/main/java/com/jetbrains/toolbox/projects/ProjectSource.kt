/*
 * Loads projects from a subclass and publishes them through the cache's state flow. Callers emit
 * reasons into updateRequest. A coroutine started at construction samples that flow and, for each
 * sampled reason, calls getProjects under a mutex and emits the result into the cache. A failed
 * load is logged and leaves the previous list in place.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.managers.CacheManagerImpl
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

abstract class ProjectSource<T : Project>(
    projectsCache: CacheManagerImpl<List<T>>,
    private val samplePeriod: Duration,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope {

    /**
     * This is the cache's own flow, so each emitted list goes straight into the cache, and readers
     * of projects start from the cached list.
     */
    private val _projects: MutableStateFlow<List<T>> = projectsCache.cache

    /**
     * Replay of one keeps the last request, so a request emitted before the sampling coroutine
     * subscribes is still delivered.
     */
    val updateRequest: MutableSharedFlow<ProjectSourceUpdateReason> =
        MutableSharedFlow(replay = 1)

    private val className = this::class.simpleName

    private val myLock = Mutex()

    init {
        // Requests arriving within one sample period are coalesced into a single update.
        launch {
            updateRequest.sample(samplePeriod).collect { updateProjects(it) }
        }
    }

    val projects: StateFlow<List<T>>
        get() = _projects.asStateFlow()

    private suspend fun updateProjects(reason: ProjectSourceUpdateReason) {
        myLock.withLock {
            try {
                Logger.info("Updating project for source: $className, reason: $reason")
                val projects = getProjects()
                _projects.emit(projects)
            } catch (e: Exception) {
                Logger.warn(e, "Could not update projects, source: $className")
            }
        }
    }

    protected abstract suspend fun getProjects(): List<T>
}
