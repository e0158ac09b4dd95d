/*
 * Exercises Processes and ProcessRunnerEnvironment through /bin/sh. Output arrives line by line
 * through callbacks, and a non-zero exit or a timeout raises ResultException. The child
 * environment is rebuilt from variables the launcher saved. Processes are found by working
 * directory, waited on and killed.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class ProcessesTest {
    private val sh = File("/bin/sh")

    @Test
    fun `a process runs to its end and its output arrives line by line`() {
        val out = StringBuilder()
        val err = StringBuilder()
        Processes.executeProcessAndWait(sh, listOf("-c", "echo one; echo two; echo oops >&2"), null, { out.append(it) }, { err.append(it) })
        assertEquals("one\ntwo\n", out.toString())
        assertEquals("oops\n", err.toString())

        val undecodable = StringBuilder()
        // The octal escape writes one byte that is not valid UTF-8, and it arrives as "?".
        Processes.executeProcessAndWait(sh, listOf("-c", "printf 'caf\\351\\n'"), null, { undecodable.append(it) }, {})
        assertEquals("caf?\n", undecodable.toString())
    }

    @Test
    fun `a failing or overlong process is an error`() {
        assertFailsWith<ResultException> { Processes.executeProcessAndWait(sh, listOf("-c", "exit 3")) }
        val started = System.currentTimeMillis()
        // A timeout of 300 stops the 20-second sleep early, as the elapsed-time check under ten
        // seconds confirms.
        assertFailsWith<ResultException> { Processes.executeProcessAndWait(sh, listOf("-c", "sleep 20"), timeout = 300) }
        assertTrue(System.currentTimeMillis() - started < 10_000)
    }

    @Test
    fun `the child restores or unsets the variables the launcher saved, then takes the caller's`() {
        val builder = ProcessBuilder()
        builder.environment().putAll(mapOf(
            "JETBRAINS_TOOLBOX_LANG" to "de_DE", "LANG" to "C",
            "JETBRAINS_TOOLBOX_LD_PRELOAD" to "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34", "LD_PRELOAD" to "x.so",
        ))
        // LANG takes its saved value, and LD_PRELOAD is dropped because of the value saved for it.
        // The JETBRAINS_TOOLBOX_ entries are removed, TOOLBOX_VERSION is added, and the caller's
        // extras are included.
        val env = ProcessRunnerEnvironment.prepareUserEnvironment(builder, mapOf("EXTRA" to "1"))
        assertEquals("de_DE", env["LANG"])
        assertFalse("LD_PRELOAD" in env)
        assertTrue(env.keys.none { it.startsWith("JETBRAINS_TOOLBOX_") })
        assertEquals(Build.buildNumber.toString(), env["TOOLBOX_VERSION"])
        assertEquals("1", env["EXTRA"])
    }

    @Test
    fun `processes working in a folder are found, waited for and killed`() {
        val dir = createTempDirectory("tool").toFile()
        val process = ProcessBuilder("sleep", "30").directory(dir).start()
        try {
            assertTrue(Processes.scanProcPidCwd(listOf(dir.canonicalPath)))
            assertFalse(Processes.scanProcPidCwd(listOf(File(dir, "other").canonicalPath)))
            // Without killOnTimeout, a pid still running after the wait makes the call fail. With
            // it, the process is killed and the call returns.
            assertFailsWith<ResultException> { Processes.waitForPid(Pid(process.pid()), 100) }
            Processes.waitForPid(Pid(process.pid()), 100, killOnTimeout = true)
            assertFalse(process.isAlive)
        } finally {
            process.destroyForcibly()
            dir.deleteRecursively()
        }
    }
}
