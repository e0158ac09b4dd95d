/*
 * Tests standalone file and string helpers against a temporary directory. The helpers covered are
 * a desktop-entry parser, a path resolver confined to a root, directory moves and size totals,
 * query and display-name cleanup, and the VM-options editor with its read, apply and save round
 * trip. Each test writes its own uniquely named files in the shared directory, so the tests do not
 * depend on the order they run in.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.IOException
import java.net.URI
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileHelpersTest {
    private val dir: File = createTempDirectory("coreb").toFile().also { it.deleteOnExit() }

    @Test
    fun `desktop file main group is parsed, comments and action groups skipped`() {
        val file = File(dir, "idea.desktop").apply {
            // Only the main group counts. The leading comment line, the blank line and the later
            // action group, with its own Name key, must all be missing from the result. The Exec
            // value keeps its quotes and its %u field code as written.
            writeText("# comment\n[Desktop Entry]\nName=IDEA\nExec=\"/opt/idea/bin/idea.sh\" %u\nStartupWMClass=jetbrains-idea\n\n[Desktop Action new]\nName=New Window\n")
        }
        assertEquals(
            mapOf("Name" to "IDEA", "Exec" to "\"/opt/idea/bin/idea.sh\" %u", "StartupWMClass" to "jetbrains-idea"),
            file.parseDesktopFile()
        )
    }

    @Test
    fun `paths stay under the root, moves keep content, query and names are decoded and cleaned`() {
        assertEquals(File(dir, "bin/idea.sh").canonicalFile, getPathUnderRootDirectory(dir, "bin/idea.sh"))
        // A relative path that climbs out of the root through .. must throw IOException rather
        // than resolve outside it.
        assertFailsWith<IOException> { getPathUnderRootDirectory(dir, "../../etc/passwd") }

        // A nested tree a/b holding one file checks that a whole directory is moved, not just a
        // single file.
        val from = File(dir, "a/b").apply { mkdirs(); File(this, "f.txt").writeText("x") }
        val to = File(dir, "moved")
        moveFile(from, to)
        assertFalse(from.exists())
        assertEquals("x", File(to, "f.txt").readText())
        // A size of 1 is the single byte "x", so the moved file kept its content.
        assertEquals(1L, getDirectoryInfo(to).size)

        // Percent-encoded values are decoded once, so the nested value keeps its own ? and =. A
        // key with nothing after = maps to an empty string.
        assertEquals(mapOf("url" to "https://h/x?y=1", "v" to ""), URI("jetbrains://toolbox/feedjet?url=https%3A%2F%2Fh%2Fx%3Fy%3D1&v=").parseQuery())
        // Each restricted character (':' and '/' here) is replaced one for one by '_', and spaces
        // are kept.
        assertEquals("IDEA_ 2024_1", replaceRestrictedCharsAndTruncate("IDEA: 2024/1"))
        // A 300-character name is cut to at most 128 characters.
        assertTrue(replaceRestrictedCharsAndTruncate("x".repeat(300)).length <= 128)
        // The home-directory macro prefix is shown as ~.
        assertEquals("~/projects/a", "\$USER_HOME\$/projects/a".getPresentablePath())
    }

    @Test
    fun `vm options are read, applied by key and saved`() {
        val file = File(dir, "idea.vmoptions")
        // The leading comment line must survive the edits and still open the saved file.
        val editor = VmOptionsEditor.fromString("# keep\n-Xmx750m\n-Didea.config.path=/a\n-XX:+UseG1GC\n")
        // -Xmx750m reads as 750 megabytes.
        assertEquals(750, editor.xmxInMegaBytes)
        // Options are matched by key. -Xmx replaces -Xmx, the same -D property gets the new value,
        // and -XX:-UseG1GC replaces -XX:+UseG1GC despite the flipped sign. -ea is new, so it is
        // appended.
        editor.applyVmOptions(VmOptionsEditor.fromString("-Xmx2g\n-Didea.config.path=/b\n-XX:-UseG1GC\n-ea"))
        // Removing by prefix drops the -ea that was just appended, which leaves three options.
        editor.removeOptionsByPrefix("-ea")
        editor.save(file)
        val reread = VmOptionsEditor.readVmOptions(file)
        // 2g converts to 2 × 1024 = 2048 megabytes.
        assertEquals(2048, reread.xmxInMegaBytes)
        assertEquals("/b", reread.getSystemProperty("idea.config.path"))
        // Replaced options keep the positions of the options they replaced.
        assertEquals(listOf("-Xmx2g", "-Didea.config.path=/b", "-XX:-UseG1GC"), reread.options)
        assertTrue(file.readText().startsWith("# keep"))
        // A file that doesn't exist reads as an editor with no options, not as an error.
        assertEquals(emptyList(), VmOptionsEditor.readVmOptions(File(dir, "missing")).options)
    }
}
