/*
 * Runs ToolManagerImpl against in-memory flows for local tools, cache and feed, with download and
 * account managers that record every call and then fail. Each test sets those flows and waits on
 * manager.model, which pairs each installed tool with a newer remote build as its update. The
 * tests cover update detection and launching through LinuxToolLauncher. They also cover the feed
 * filling the cache, a skipped build surviving a rescan, auto-update reaching the download
 * manager, and a failed install leaving nothing behind.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.LocalToolsProvider
import com.jetbrains.toolbox.managers.launcher.LinuxToolLauncher
import com.jetbrains.toolbox.model.ToolInstance
import com.jetbrains.toolbox.tools.feedTool
import com.jetbrains.toolbox.tools.toolInstance
import com.jetbrains.toolbox.tools.unininstaller.LinuxToolUninstaller
import java.io.File
import java.lang.reflect.Proxy
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

class ToolManagerImplTest {
    private val root = createTempDirectory("apps").toFile()
    private val localTools = MutableStateFlow(emptyList<ToolInstance>())
    private val cache = MutableStateFlow(Cache())
    private val feed = MutableStateFlow(FeedV2(emptySet(), emptySet()))
    /**
     * A thread-safe list of method names called on the unreachable proxies; the auto-update test
     * polls it while the manager works in other coroutines.
     */
    private val networkCalls = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Creates a dynamic proxy for interface T whose every method first records its name in
     * networkCalls and then throws, so any download or account use both fails and becomes visible
     * to the test.
     */
    private inline fun <reified T> unreachable(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> networkCalls += method.name; error("no network: ${method.name}") } as T
    private val manager = ToolManagerImpl(
        downloadManager = unreachable<DownloadManager>(),
        accountManager = unreachable<AccountManager>(),
        settingsManager = object : SettingsManager {
            override var proxyPassword = ""
            // The install location is the temp root, where the failed-install test checks that no
            // tool folder appears.
            override val settings = MutableStateFlow(SelfSettings(install_location = root.path))
            override val coroutineContext = EmptyCoroutineContext
        },
        progressManager = ProgressManager(),
        toolUninstaller = LinuxToolUninstaller(),
        localToolsProvider = object : LocalToolsProvider { override val localTools = this@ToolManagerImplTest.localTools },
        feedProvider = object : FeedProvider { override val feed = this@ToolManagerImplTest.feed },
        cacheManager = object : CacheManager<Cache> { override val cache = this@ToolManagerImplTest.cache },
        toolLauncher = LinuxToolLauncher(),
    )

    @AfterTest
    fun cleanup() {
        root.deleteRecursively()
    }

    @Test
    fun `scanned tools appear with newer cached builds as their updates, and launch`() = runBlocking {
        val folder = File(root, "IDE IU").apply { File(this, "bin").mkdirs() }
        val marker = File(root, "launched")
        // The fake launcher script writes its arguments into the marker file, so the marker
        // appearing shows that launchTool really ran bin/idea.sh.
        File(folder, "bin/idea.sh").apply { writeText("#!/bin/sh\necho \"$@\" > '${marker.path}'\n"); setExecutable(true) }
        val installed = toolInstance(folder.toPath().toOkioPath())
        // The update candidate is the installed build with only its build number changed, to
        // 241.2.
        val newer = installed.build.copy(build = installed.build.build.copy(id = BuildNumber("241.2")))
        localTools.value = listOf(installed)
        cache.value = Cache(remote = listOf(newer))

        // the model combines local tools and cache in any order: wait until it has taken both
        val tool = withTimeout(60_000) { manager.model.first { m -> m.tools.any { it.update != null } } }.tools.single()
        assertEquals(newer, tool.update?.build)

        manager.launchTool(folder.toPath().toOkioPath())
        withTimeout(60_000) { while (!marker.exists()) delay(20) }
    }

    @Test
    fun `the feed's builds are the available tools, and a skipped update stays skipped through a rescan`() = runBlocking {
        val folder = File(root, "IDE IU").apply { mkdirs() }.toPath().toOkioPath()
        val installed = toolInstance(folder)
        localTools.value = listOf(installed)
        // The feed lists builds 241.1 and 241.2 for IU; the manager copies them into the cache's
        // remote list, which the assertion below reads back in that order.
        feed.value = FeedV2(setOf(feedTool("IU", "2024.1", "241.1", "241.2", command = "bin/idea.sh")), emptySet())

        val update = withTimeout(60_000) { manager.model.first { m -> m.tools.any { it.update != null } } }.tools.single().update!!.build
        assertEquals(BuildNumber("241.2"), update.build.id)
        assertEquals(listOf("241.1", "241.2"), cache.value.remote.map { it.build.id.value })

        // as the list's "Skip" does
        manager.changeChannelSettings(folder) { it.copy(qualityFilter = it.qualityFilter.copy(skipped = listOf(update.build.id))) }
        // The model is read directly, without waiting, so the skip takes effect inside
        // changeChannelSettings, and 241.2 no longer counts as an update.
        assertNull(manager.model.value.tools.single().update)

        // The rescan reports the same folder with a new version name, while its channel carries no
        // skipped list of its own.
        val rescanned = installed.copy(build = installed.build.copy(version = installed.build.version.copy(name = "2024.1.1")))
        localTools.value = listOf(rescanned)
        // Waits until the model shows the rescanned version before checking that the skipped build
        // was kept and still gives no update.
        val tool = withTimeout(60_000) { manager.model.first { m -> m.tools.single().toolInstance.build.version.name == "2024.1.1" } }.tools.single()
        assertEquals(listOf(update.build.id), tool.channel.qualityFilter.skipped)
        assertNull(tool.update)
    }

    @Test
    fun `a channel that installs updates automatically starts downloading its update`() = runBlocking {
        val installed = toolInstance(File(root, "IDE IU").apply { mkdirs() }.toPath().toOkioPath())
        // With autoUpdate on in the installed channel and a newer build in the cache, the manager
        // should start a download; the only visible sign is a call recorded by the proxies.
        localTools.value = listOf(installed.copy(channel = installed.channel.copy(autoUpdate = true)))
        cache.value = Cache(remote = listOf(installed.build.copy(build = installed.build.build.copy(id = BuildNumber("241.2")))))
        withTimeout(60_000) { while (networkCalls.isEmpty()) delay(20) }
    }

    @Test
    fun `a failed install is an error and leaves no tool in the model`() = runBlocking {
        // The build points at a folder that was never created; install fails, and the test checks
        // that the error reaches the caller, that the model stays empty and that no folder named
        // after the tool appears under root.
        val build = toolInstance(File(root, "x").toPath().toOkioPath()).build
        assertFails { manager.install(build) }
        assertTrue(manager.model.value.tools.isEmpty())
        assertFalse(File(root, build.tool.name).exists())
    }
}
