package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.manager.FeedProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.collections.emptySet
import kotlin.coroutines.CoroutineContext

/**
 * Default scope uses a SupervisorJob on Dispatchers.IO, so one failing child coroutine does not
 * cancel the others or the scope.
 */
class FeedProviderImpl(
    private val applicationManager: ApplicationManager,
    private val remoteApplications: RemoteApplicationsAccess, override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : FeedProvider, CoroutineScope {


    /**
     * Starts as an empty feed, so collectors always get a value before anything is loaded.
     */
    private val _feed = MutableStateFlow(
        FeedV2(
            emptySet(), emptySet()
        )
    )

    /**
     * Read-only view; only this class can publish new feeds.
     */
    override val feed: StateFlow<FeedV2> = _feed.asStateFlow()
}
