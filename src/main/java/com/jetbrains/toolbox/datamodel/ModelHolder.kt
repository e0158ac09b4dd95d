/*
 * Keeps an application-manager model current by rebuilding it from local items, the remote feed
 * and channel settings. The first model is built while the object is constructed; after that, a
 * coroutine turns each emission from those sources into an update reason and rebuilds. Explicit
 * requests use the same rebuild path. A mutex lets only one rebuild at a time read the sources and
 * publish its result to the state flow.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationFilter
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.RemoteApplicationsAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext
import org.tinylog.kotlin.Logger

class ModelHolder(private val locals : LocalApplications,
                  private val remotes : RemoteApplicationsAccess,
                  settings : ChannelSettingsManager,
                  private val modelBuilder: ApplicationManagerModelBuilder,
                  private val filter: ApplicationFilter,
                  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) :
    ApplicationManagerModelHolder, CoroutineScope {

    /**
     * Held across read, build and publish, so two rebuilds never interleave their writes to the
     * model.
     */
    private val updateModelMutex = Mutex()

    /**
     * Blocks the constructing thread until the first model is built, so the flow never starts
     * without a value.
     */
    private val _model = MutableStateFlow(runBlocking {
        getModel()
    })

    override val model: StateFlow<ApplicationManagerModel> = _model.asStateFlow()

    init {
        @OptIn(ExperimentalCoroutinesApi::class)
        launch {
            // collectLatest cancels a rebuild still running when a newer reason arrives; the
            // reason itself only reaches the log line.
            merge(
                locals.localItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
                locals.detectedItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
                locals.installingItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
                remotes.remoteFeed.map { ModelUpdateReason.REMOTE_FEED_UPDATED },
                settings.channelSettingsUpdated.map { ModelUpdateReason.CHANNEL_SETTINGS_UPDATED }
            ).collectLatest {
                // When a build fails, the error is logged and the previous model stays published,
                // so later emissions can still update it.
                try {
                    updateModel(it)
                }
                catch (t: Throwable) {
                    Logger.error(t, "Updating model failed")
                }
            }
        }
    }


    private suspend fun updateModel(reason: ModelUpdateReason): ApplicationManagerModel {
        updateModelMutex.withLock {
            Logger.info("Updating model $reason")
            val newModel = getModel()
            _model.value = newModel
            return newModel
        }
    }

    private suspend fun getModel(): ApplicationManagerModel {
        // Read the detected items once so both arguments see the same snapshot
        val localDetectedFeed = locals.detectedItems.value
        return modelBuilder.buildModel(
            filter.filterFeeds(remotes.remoteFeed.value.items),
            filter.filterPatches(remotes.remoteFeed.value.patches),
            filter.filterLocalItems(locals.getLocalInstallingItems()),
            filter.filterLocalItems(locals.localItems.value),
            filter.filterLocalItems(localDetectedFeed),
            localDetectedFeed
        )
    }

    /**
     * Runs in the caller's coroutine, so a failed build throws to the caller instead of being
     * logged.
     */
    suspend fun doExplicitRequest(reason: ModelUpdateReason) {
        updateModel(reason)
    }
}
