package com.jetbrains.toolbox.projects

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
        File(alpha, ".idea/.name").writeText("Alpha App\n")
        File(alpha, ".idea/icon.svg").writeText("<svg/>")
        val beta = File(dir, "beta").apply { File(this, ".idea").mkdirs() }
        File(beta, ".idea/workspace.xml").apply { writeText("<project/>"); setLastModified(1_600_000_000_000) }
        val icons = IconManagerImpl(cacheFile = File(dir, "icons").toOkioPath())
        val detector = IntellijProjectDetector(icons)

        val file = recentProjects("recentProjects.xml", mapOf(alpha to 1_700_000_000_000), listOf(beta.path, "${dir.path}/gone"))
        val projects = detector.detectProjectsFromFile(IntelliJConfiguration(), file).sortedBy { it.name }

        assertEquals(listOf("Alpha App", "beta"), projects.map { it.name })
        assertEquals(Instant.fromEpochMilliseconds(1_700_000_000_000), projects[0].lastModified)
        assertEquals(Instant.fromEpochMilliseconds(1_600_000_000_000), projects[1].lastModified)
        assertTrue(icons[projects[0].lightIconId!!]!!.value.startsWith("data:image/svg+xml;base64,"))

        // a lone recent project is shown only where the IDE asks for it
        val single = recentProjects("single.xml", mapOf(alpha to 1), emptyList())
        assertEquals(emptyList(), detector.detectProjectsFromFile(IntelliJConfiguration(), single))
        assertEquals(1, detector.detectProjectsFromFile(IntelliJConfiguration(showSingleProject = true), single).size)
    }
}
