/*
 * Covers local projects from detection to the shown model. IntellijProjectDetector parses an IDE's
 * RecentProjectsManager XML into projects, and mergeProjects folds entries for one path from
 * several IDEs into one project. ProjectManagerImpl applies favourite, hidden and default-open
 * settings on top of what a ProjectSource returns. Every file lives under one temp directory per
 * test instance.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.accounts.TestSettingsManager
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.accounts.testStatistics
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper.mergeProjects
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.projects.local.IconManagerImpl
import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import okio.Path.Companion.toOkioPath

class LocalProjectsTest {
    private val dir = Files.createTempDirectory("projects-test").toFile()

    /**
     * Writes a recent-projects options file under config/options. additionalInfo maps each project
     * path to a projectOpenTimestamp in epoch milliseconds, and recentPaths lists further paths
     * with no timestamp.
     */
    private fun recentProjects(name: String, timestamps: Map<File, Long>, paths: List<String>) =
        File(dir, "config/options/$name").apply {
            parentFile.mkdirs()
            writeText("""<application><component name="RecentProjectsManager">
                <option name="additionalInfo"><map>${timestamps.entries.joinToString("") { (f, t) ->
                    """<entry key="${f.path}"><value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="$t"/></RecentProjectMetaInfo></value></entry>"""
                }}</map></option>
                <option name="recentPaths"><list>${paths.joinToString("") { """<option value="$it"/>""" }}</list></option>
                </component></application>""")
        }

    @Test
    fun `projects come from an IDE's recent-projects file, with name, open time and icon`() {
        val alpha = File(dir, "alpha").apply { File(this, ".idea").mkdirs() }
        // .idea/.name supplies the display name; the assertion expects "Alpha App", so the
        // trailing newline is dropped.
        File(alpha, ".idea/.name").writeText("Alpha App\n")
        File(alpha, ".idea/icon.svg").writeText("<svg/>")
        val beta = File(dir, "beta").apply { File(this, ".idea").mkdirs() }
        // beta has no open timestamp in the file, and its expected open time is this workspace.xml
        // modification time; with no .name, its name is the folder name.
        File(beta, ".idea/workspace.xml").apply { writeText("<project/>"); setLastModified(1_600_000_000_000) }
        val icons = IconManagerImpl(cacheFile = File(dir, "icons").toOkioPath())
        val detector = IntellijProjectDetector(icons)

        // alpha has a timestamp, beta is a bare recent path, and the "gone" path does not exist on
        // disk, so only two projects come back.
        val file = recentProjects("recentProjects.xml", mapOf(alpha to 1_700_000_000_000), listOf(beta.path, "${dir.path}/gone"))
        val projects = detector.detectProjectsFromFile(IntelliJConfiguration(), file).sortedBy { it.name }

        assertEquals(listOf("Alpha App", "beta"), projects.map { it.name })
        assertEquals(Instant.fromEpochMilliseconds(1_700_000_000_000), projects[0].lastModified)
        assertEquals(Instant.fromEpochMilliseconds(1_600_000_000_000), projects[1].lastModified)
        // The icon.svg in .idea becomes the light icon, kept by the icon manager as a base64 SVG
        // data URI under the returned id.
        assertTrue(icons[projects[0].lightIconId!!]!!.value.startsWith("data:image/svg+xml;base64,"))

        // a lone recent project is shown only where the IDE asks for it
        val single = recentProjects("single.xml", mapOf(alpha to 1), emptyList())
        assertEquals(emptyList(), detector.detectProjectsFromFile(IntelliJConfiguration(), single))
        assertEquals(1, detector.detectProjectsFromFile(IntelliJConfiguration(showSingleProject = true), single).size)
    }

    @Test
    fun `one path opened by several IDEs is one project that opens in an installed IDE`() {
        // Builds an OpenItem for an IDE type: an uninstalled item gets an empty channelId and is
        // marked remote.
        fun item(type: String, installed: Boolean, time: Long) = OpenItem(
            key = "$type--default", applicationType = ApplicationType(type), channelId = if (installed) "ch-$type" else "",
            installed = installed, title = type, build = BuildNumber("1.0"),
            projectLastModified = Instant.fromEpochMilliseconds(time), isRemote = !installed,
        )
        fun project(item: OpenItem, time: Long) = LocalProject(
            name = "p", path = "/work/p", displayPath = "~/p", lastModified = Instant.fromEpochMilliseconds(time), openItems = setOf(item),
        )
        // Three entries share the path /work/p: IDEA-U installed at time 10, PyCharm-P not
        // installed at 20, and WebStorm installed at 30.
        val merged = listOf(
            project(item("IDEA-U", true, 10), 10),
            project(item("PyCharm-P", false, 20), 20),
            project(item("WebStorm", true, 30), 30),
        ).mergeProjects().single()

        // After merging, the uninstalled PyCharm-P item is gone, lastModified is the latest time
        // (30), and the default open item is WebStorm, which is both installed and newest.
        assertEquals(setOf("IDEA-U", "WebStorm"), merged.openItems.map { it.applicationType.value }.toSet())
        assertEquals(Instant.fromEpochMilliseconds(30), merged.lastModified)
        assertEquals(ApplicationIdAndChannel(ApplicationType("WebStorm"), "ch-WebStorm"), merged.defaultOpenItem)
    }

    @Test
    fun `favourite, hidden and default-open settings shape the projects model`() = runBlocking<Unit> {
        fun item(type: String, time: Long) = OpenItem(
            key = "$type--ch", applicationType = ApplicationType(type), channelId = "ch-$type", installed = true, title = type,
            build = BuildNumber("1.0"), projectLastModified = Instant.fromEpochMilliseconds(time), isRemote = false,
        )
        // Three projects a, b and c, each openable by IDEA-U at its own time and by WebStorm one
        // millisecond earlier, so the IDEA-U item is always the newer one.
        val found = listOf("a" to 10L, "b" to 20L, "c" to 30L).map { (name, time) ->
            LocalProject(name, "/work/$name", "~/$name", lastModified = Instant.fromEpochMilliseconds(time), openItems = setOf(item("IDEA-U", time), item("WebStorm", time - 1)))
        }
        // A ProjectSource subclass that returns the fixed list every time, caching it through a
        // CacheManagerImpl file; the 10 ms duration and Dispatchers.IO go to the ProjectSource
        // constructor as given.
        val source = object : ProjectSource<LocalProject>(
            CacheManagerImpl(File(dir, "projects.json").toOkioPath(), ListSerializer(LocalProject.serializer()), defaultValue = emptyList()),
            10.milliseconds, Dispatchers.IO,
        ) {
            override suspend fun getProjects() = found
        }
        val settings = TestSettingsManager()
        val manager = ProjectManagerImpl(
            listOf(source), testStatistics(dir), SpaceVcsInfoProvider(fake(), HostResolver()), settings,
            OpenItemManager(IconManagerImpl(cacheFile = File(dir, "icons").toOkioPath())),
        )
        // Polls until the model shows two or three local projects, then returns them; the loop
        // waits for at most a minute.
        suspend fun shown(): List<LocalProject> = withTimeout(60_000) {
            while (manager.state.value.localProjects.size != 2 && manager.state.value.localProjects.size != 3) delay(20)
            manager.state.value.localProjects
        }

        // Triggers a refresh so that the source's projects reach manager.state.
        manager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
        assertEquals(setOf("a", "b", "c"), shown().map { it.name }.toSet())

        val old = settings.settings.value
        // Starting from the current settings: a is marked favourite, c is hidden, and WebStorm is
        // set as b's default open item.
        settings.settings.value = old.markProjectFavorite("/work/a", true).markProjectHidden("/work/c", true)
            .setProjectDefaultOpenItem("/work/b", ApplicationIdAndChannel(ApplicationType("WebStorm"), "ch-WebStorm"))
        // The state is read right after onSettingsChange, so the old and new settings passed to it
        // must take effect within that call.
        manager.onSettingsChange(old, settings.settings.value)
        val projects = manager.state.value.localProjects.associateBy { it.name }
        assertEquals(setOf("a", "b"), projects.keys)
        assertTrue(projects.getValue("a").favorite)
        assertEquals(ApplicationType("WebStorm"), projects.getValue("b").defaultOpenItem.applicationId)
        // a, with no default set, opens in IDEA-U, whose item is newer than WebStorm's.
        assertEquals(ApplicationType("IDEA-U"), projects.getValue("a").defaultOpenItem.applicationId)
    }
}
