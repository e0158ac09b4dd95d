/*
 * Exercises install-side file operations on real directories: archives built with the system tar
 * and zip tools are unpacked with one leading directory stripped, and removal, uninstall and
 * clean-up actions are checked against a live process and a keep list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ExtractAndRemoveBuildTest {
    private val tmp = Files.createTempDirectory("core-a").toFile().apply { deleteOnExit() }

    /** An archive of tool-1.0/bin/tool.sh and tool-1.0/README made with [tool] in [args]. */
    private fun archive(name: String, vararg args: String): File {
        // The source tree is rebuilt in the same src directory on each call, overwriting existing
        // files.
        val src = File(tmp, "src").apply { File(this, "tool-1.0/bin").mkdirs() }
        File(src, "tool-1.0/bin/tool.sh").writeText("echo hi")
        File(src, "tool-1.0/README").writeText("readme")
        val out = File(tmp, name)
        // Runs, for example, tar -czf <out> tool-1.0 inside src, waiting up to 30 s.
        ProcessBuilder(*args, out.path, "tool-1.0").directory(src).inheritIO().start().waitFor(30, TimeUnit.SECONDS)
        return out
    }

    @Test
    fun tarGzAndZipAreExtractedWithTheLeadingDirectoryStripped() {
        for ((type, file) in listOf(
            ApplicationPackageType.TarGz to archive("tool.tar.gz", "tar", "-czf"),
            ApplicationPackageType.Zip to archive("tool.zip", "zip", "-qr"),
        )) {
            val target = File(tmp, "out-$type").apply { mkdirs() }
            // With 1 as the third argument, tool-1.0/bin/tool.sh must land at target/bin/tool.sh,
            // as the checks below require.
            ApplicationPackageExtractor(type, null, 1, "tool-1", file, target).extract()
            assertEquals("echo hi", File(target, "bin/tool.sh").readText(), "$type")
            assertTrue(File(target, "README").isFile, "$type")
            assertFalse(File(target, "tool-1.0").exists(), "$type")
        }
    }

    @Test
    fun extractRefusesAMissingArchiveOrUnknownType() {
        val target = File(tmp, "out").apply { mkdirs() }
        assertFailsWith<ResultException> { ApplicationPackageExtractor(ApplicationPackageType.TarGz, null, 0, "t-1", File(tmp, "none.tar.gz"), target).extract() }
        // The zip itself is valid, so this failure comes from the Nsis type alone.
        assertFailsWith<ResultException> { ApplicationPackageExtractor(ApplicationPackageType.Nsis, null, 0, "t-1", archive("t.zip", "zip", "-qr"), target).extract() }
    }

    @Test
    fun removeBuildRefusesWhileAProcessRunsFromItThenRemovesIt() = runBlocking {
        val item = CoreTestData.localItem(File(tmp, "ch-0"), "1.0")
        // A process whose working directory is the install dir, kept alive for 30 s, makes the
        // build count as in use.
        val process = ProcessBuilder("sleep", "30").directory(File(item.installDir)).start()
        var called = false
        try {
            assertFailsWith<ResultException> {
                // The callback must not run and the directory must stay when removal is refused.
                ApplicationRemoveBuildAction(item, { called = true }, CoreTestData.progress()).start()
            }
            assertFalse(called)
            assertTrue(File(item.installDir).isDirectory)
        } finally {
            // Destroyed and awaited in finally so a failing assertion still stops it, and so it
            // has exited before the removal below.
            process.destroy()
            process.waitFor(10, TimeUnit.SECONDS)
        }
        // With no process left, the same action succeeds, calls back and deletes the directory.
        ApplicationRemoveBuildAction(item, { called = true }, CoreTestData.progress()).start()
        assertTrue(called)
        assertFalse(File(item.installDir).exists())
    }

    @Test
    fun uninstallWhileAProcessRunsFromItAsksToCloseTheNamedTool() = runBlocking {
        val item = CoreTestData.localItem(File(tmp, "ch-1"), "1.0")
        val process = ProcessBuilder("sleep", "30").directory(File(item.installDir)).start()
        try {
            val e = assertFailsWith<ResultException> { ApplicationUninstallAction(item, CoreTestData.progress()).start() }
            // The message names the build through getPresentableFullNameAndVersion.
            assertEquals("${item.feedItem.getPresentableFullNameAndVersion()} is running. Please close it and try again.", e.message)
            assertTrue(File(item.installDir).isDirectory)
        } finally {
            process.destroy()
            process.waitFor(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun purgeKeepsTheActiveAndRollbackBuildsAndRemovesTheRest() = runBlocking {
        val channel = File(tmp, "ch-0")
        // Three builds in one channel; only 1.0 is outside the keep list passed next.
        val (old, rollback, active) = listOf("1.0", "2.0", "3.0").map { CoreTestData.localItem(channel, it) }
        val removed = mutableListOf<LocalFeedItem>()
        // The second list gives the directories to keep; removed collects each item the action
        // reports deleting.
        ApplicationCleanUpAction(listOf(old, rollback, active), listOf(File(active.installDir), File(rollback.installDir)), { removed += it }, CoreTestData.progress(), unusedI18n()).start()
        assertEquals(listOf(old), removed)
        assertFalse(File(old.installDir).exists())
        assertTrue(File(rollback.installDir).exists() && File(active.installDir).exists())

        // Uninstall deletes a build the clean-up kept, so the keep list binds only the clean-up.
        ApplicationUninstallAction(rollback, CoreTestData.progress()).start()
        assertFalse(File(rollback.installDir).exists(), "uninstall removes the build")
    }

    /**
     * A proxy I18n whose every method throws, so the test fails if clean-up asks for any
     * translated text.
     */
    private fun unusedI18n() = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(name.kropp.kotlinx.gettext.I18n::class.java)) { _, _, _ -> error("unused") } as name.kropp.kotlinx.gettext.I18n
}
