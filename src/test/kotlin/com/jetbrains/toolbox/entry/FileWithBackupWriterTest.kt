/*
 * Checks what the "file with backup" tinylog writer does when it opens with a 1kb size limit. An
 * existing log over the limit is zipped beside it and the log is emptied. A log under the limit is
 * left as it is.
 */
package com.jetbrains.toolbox.entry

import org.tinylog.configuration.ServiceLoader
import org.tinylog.writers.Writer
import java.io.File
import java.util.zip.ZipFile
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class FileWithBackupWriterTest {
    private val dir = createTempDirectory("logs").toFile()
    private val log = File(dir, "toolbox.log")

    // Creates the writer through tinylog's service loader and closes it at once, so only the work
    // done while opening remains.
    private fun open(): Writer =
        ServiceLoader(Writer::class.java, Map::class.java).create("file with backup", mapOf("file" to log.path, "size" to "1kb", "append" to "true"))!!
            .also { it.close() }

    @AfterTest
    fun cleanup() {
        dir.deleteRecursively()
    }

    @Test
    fun `an oversized log is zipped and started afresh, a small one is kept`() {
        // 200 lines of 9 bytes make 1800 bytes, which is above the 1kb limit. The later six-byte
        // text stays below it.
        log.writeText("old line\n".repeat(200))
        open()
        assertEquals(0, log.length())
        ZipFile(File(dir, "toolbox.log.zip")).use { zip ->
            assertEquals("old line\n".repeat(200), zip.getInputStream(zip.getEntry("toolbox.log")).reader().readText())
        }

        log.writeText("small\n")
        open()
        assertEquals("small\n", log.readText())
    }
}
