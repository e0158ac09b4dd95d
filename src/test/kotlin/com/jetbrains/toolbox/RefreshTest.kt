/*
 * Builds a minimal local-applications stack around a remote feed that only counts its fetches,
 * then steps a hand-driven clock to see which refresh reasons reach the feed. The calls depend on
 * their order: the window-shown refresh comes too soon after the start, the user request fetches
 * and reports through notifications, and once the clock is past the interval a scheduled refresh
 * fetches again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolUninstaller
import com.jetbrains.toolbox.managers.CacheManagerImpl
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import name.kropp.kotlinx.gettext.I18n
import okio.Path.Companion.toOkioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The tools list refresh: forced reasons always fetch the feeds, others at most every 300 s. */
class RefreshTest {
    private val tmp = Files.createTempDirectory("core-a").toFile().apply { deleteOnExit() }
    /**
     * Implements interface T by passing each call's method name and arguments to answer and
     * returning its result.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args) } as T

    @Test
    fun nonForcedRefreshesAreThrottledAndAUserRequestReportsUpdates() = runBlocking {
        val settings = object : SettingsManager {
            override val coroutineContext: CoroutineContext = SupervisorJob()
            override var proxyPassword = ""
            override val settings = MutableStateFlow(SelfSettings(install_location = tmp.path))
        }
        var fetches = 0
        val remotes = object : RemoteApplicationsAccess {
            override val remoteFeed = MutableStateFlow(RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap()))
            // Fetching only counts, so each scheduled refresh can be checked for whether it
            // reached the feed.
            override suspend fun updateRemoteFeed() { fetches++ }
        }
        // Returns the first argument, or null for a call that has no arguments.
        val i18n = proxy<I18n> { _, args -> args?.get(0) }
        val channels = ChannelSettingsManager()
        val locals = LocalApplications(
            LocalApplicationsFeed(settings, UIGlobalState(), proxy { _, _ -> null }, i18n),
            object : DetectedApplicationsFeed(remotes) {
                override fun detectedItems(locals: LocalChannelProvider) = emptyList<LocalFeedItem>()
            },
            proxy { _, _ -> null }, channels, proxy<AccountManager> { _, _ -> null }, proxy<ToolUninstaller> { _, _ -> null },
            CacheManagerImpl(File(tmp, "local_items.json").toOkioPath(), ListSerializer(LocalFeedItem.serializer()), defaultValue = emptyList()),
            i18n,
        )
        val models = ModelHolder(
            locals, remotes, channels,
            ApplicationManagerModelBuilder(settings, channels, LocalApplicationsHistoryHolderImpl(), locals, emptyList()),
            object : ApplicationFilter() { override fun accept(applicationType: ApplicationType) = true },
        )
        val shown = mutableListOf<String>()
        val notifications = object : Notifications {
            override suspend fun showInfoMessage(message: String) { shown += message }
            override suspend fun showErrorMessage(message: String) { shown += message }
            override fun setUpdatesCount(count: Long) {}
        }
        // The clock reads this variable on every call, so assigning to it moves time for the
        // refresher.
        var now = Instant.fromEpochSeconds(1_000_000)
        val refresher = ApplicationsRefresher(
            locals, remotes, models, StorageManagerImpl(File(tmp, ".storage.json")), proxy<UpdateManager> { name, _ -> if (name == "hasUpdate") false else null },
            notifications, proxy<SpaceAccountProvider> { _, _ -> null }, i18n, object : Clock { override fun now() = now },
        )

        // A non-forced reason this soon after the start does not fetch.
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
        assertEquals(0, fetches, "too soon after the start")
        // The update check answers false to hasUpdate, so the user sees exactly one "No updates
        // available" message.
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        assertEquals(1, fetches, "a user request always fetches")
        assertEquals(listOf("No updates available"), shown)
        // The running flag is cleared once the forced refresh has finished.
        assertFalse(refresher.checkingForUpdates.value.running)

        // Worked numbers: the last fetch was at 1,000,000 s and now is 1,000,301 s. The gap of 301
        // s exceeds the 300 s interval.
        now += 301.seconds
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
        // Past the interval, a scheduled refresh fetches again, which makes the second fetch.
        assertEquals(2, fetches)
    }
}
