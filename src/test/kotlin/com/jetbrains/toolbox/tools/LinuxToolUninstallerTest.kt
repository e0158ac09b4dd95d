/*
 * Checks the Linux uninstaller against a real tool folder under a new temporary directory, where
 * the shared fixture wraps the folder as a tool instance with a launcher script in bin. One case
 * expects the parent directory to be empty after removal. The other keeps a process running from
 * inside the folder and expects the uninstall to be refused with the folder left in place.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.manager.tool.UninstallResult
import com.jetbrains.toolbox.tools.unininstaller.LinuxToolUninstaller
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath

class LinuxToolUninstallerTest {
    private val root = createTempDirectory("apps").toFile()
    private val tool = File(root, "IntelliJ IDEA").apply { File(this, "bin").mkdirs(); File(this, "bin/idea.sh").writeText("#!/bin/sh\n") }
    private val instance = toolInstance(tool.toPath().toOkioPath())

    @AfterTest
    fun cleanup() {
        root.deleteRecursively()
    }

    @Test
    fun `uninstall moves the tool aside and deletes it`() = runBlocking {
        assertEquals(UninstallResult.Success, LinuxToolUninstaller().uninstall(instance))
        assertEquals(emptyList(), root.list()!!.toList())
    }

    @Test
    fun `a tool with a running process stays`() = runBlocking {
        val sleep = File(tool, "bin/sleep")
        // A copy of the system sleep binary inside the tool folder, so the started process runs
        // from the very folder being uninstalled.
        File("/bin/sleep").copyTo(sleep).setExecutable(true)
        val process = ProcessBuilder(sleep.path, "30").start()
        try {
            // Gives the process time to start before the uninstaller looks for running processes.
            Thread.sleep(200)
            assertEquals(UninstallResult.Running, LinuxToolUninstaller().uninstall(instance))
            assertTrue(sleep.exists())
        } finally {
            process.destroyForcibly().waitFor()
        }
    }
}
