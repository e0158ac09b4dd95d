/*
 * Checks that LinuxLocalToolsProvider, with useNewInstallLocation on, scans the user install
 * folder for directories holding product-info.json and keeps only those the feed knows. The scan
 * runs in the given scope, so the test waits on localTools for a non-empty list. Cleanup cancels
 * that scope and then deletes the folder.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.WellKnownPaths
import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.provider.LinuxLocalToolsProvider
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem

class LinuxLocalToolsProviderTest {
    private val fs = FileSystem.SYSTEM
    /**
     * A nanoTime-suffixed temp folder serves as both the user and the system install path.
     */
    private val apps = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "apps-${System.nanoTime()}"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterTest
    fun cleanup() {
        scope.cancel()
        fs.deleteRecursively(apps)
    }

    @Test
    fun `with the new install location, IDEs in the user install folder that the feed knows are found`() = runBlocking {
        fs.createDirectories(apps / "idea")
        fs.write(apps / "idea/product-info.json") { writeUtf8("""{"name":"IntelliJ IDEA","version":"2024.1","buildNumber":"241.9","productCode":"IU"}""") }
        // Product code ZZ has no feed entry and notes.txt is a plain file, so the single tool
        // found must be idea.
        fs.createDirectories(apps / "unknown")
        fs.write(apps / "unknown/product-info.json") { writeUtf8("""{"name":"X","version":"1","buildNumber":"1.1","productCode":"ZZ"}""") }
        fs.write(apps / "notes.txt") { writeUtf8("not a tool") }

        val provider = LinuxLocalToolsProvider(
            feedProvider = object : FeedProvider { override val feed = MutableStateFlow(FeedV2(setOf(feedTool("IU", "2024.1", "241.9", command = "bin/idea.sh")), emptySet())) },
            cacheManager = object : CacheManager<Cache> { override val cache = MutableStateFlow(Cache()) },
            settingsManager = object : SettingsManager {
                override var proxyPassword = ""
                override val settings = MutableStateFlow(SelfSettings(internal = InternalSettings(useNewInstallLocation = true)))
                override val coroutineContext = EmptyCoroutineContext
            },
            wellKnownPaths = object : WellKnownPaths {
                override val userInstallPath = apps
                override val systemInstallPath = apps
            },
            coroutineScope = scope,
        )

        val tool = withTimeout(60_000) { provider.localTools.first { it.isNotEmpty() } }.single()
        // The tool gets application type IDEA-IU for product code IU, the scanned folder as its
        // installation folder, and build 241.9 and version 2024.1, as written in
        // product-info.json.
        assertEquals("IDEA-IU", tool.channel.applicationType.value)
        assertEquals(apps / "idea", tool.channel.installationFolder)
        assertEquals(BuildNumber("241.9"), tool.build.build.id)
        assertEquals("2024.1", tool.build.version.name)
        // the feed's entry for the installed build tells how to launch it
        assertEquals("bin/idea.sh", tool.build.build.command)
    }
}
