/*
 * Tests two pieces of Linux desktop integration. Rewriting a desktop entry makes the supplied keys
 * replace or add values, while keys that the file already held and the map omits are kept. Old
 * config directories are found through a glob whose wildcard part must be a version, and the
 * recent-projects files inside them are collected as the old config paths.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.IntelliJConfiguration
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class LinuxIntegrationTest {
    private val dir: File = createTempDirectory("coreb-os").toFile().also { it.deleteOnExit() }

    @Test
    fun `desktop entry is rewritten with managed values and keeps the user's own keys`() {
        val file = dir / "jetbrains-idea.desktop"
        file.writeText("[Desktop Entry]\nName=Old name\nX-User-Key=kept\nExec=\"/old/idea.sh\" %u\n")
        // Name and Exec are overwritten and Type is added. X-User-Key is absent from the map but
        // is kept.
        OSLinksLinux.writeDesktopFile(file.path, mapOf("Name" to "IntelliJ IDEA", "Exec" to "\"/apps/idea.sh\" %u", "Type" to "Application"))
        assertEquals(
            mapOf("Name" to "IntelliJ IDEA", "Exec" to "\"/apps/idea.sh\" %u", "Type" to "Application", "X-User-Key" to "kept"),
            file.parseDesktopFile()
        )
    }

    @Test
    fun `legacy IDE config directories are found by versioned pattern`() {
        // One recent-projects file sits directly under options and the other under config/options.
        // Both layouts count.
        val recent = listOf(dir / "IdeaIC2023.1" / "options", dir / "IdeaIC2022.3" / "config" / "options")
            .map { (it / "recentProjects.xml").apply { parentFile.mkdirs(); writeText("<x/>") } }
        (dir / "IdeaICnot-a-version" / "options").mkdirs()
        val manager = OSIntegrationManagerLinux(CommandLine(emptyArray()), dir / "toolbox.log")

        // Each result pairs the version, taken from the part the * matched, with its directory.
        assertEquals(setOf("2023.1", "2022.3"), manager.getOldPaths(listOf("${dir.path}/IdeaIC*")).map { it.first }.toSet())
        // A pattern without a wildcard that names no existing directory finds nothing.
        assertEquals(emptyList(), manager.getOldPaths(listOf("${dir.path}/IdeaIC")))
        assertEquals(
            recent.map { it.absolutePath }.toSet(),
            manager.getOldConfigPaths(listOf("${dir.path}/IdeaIC*"), IntelliJConfiguration("IdeaIC")).toSet()
        )
    }
}
