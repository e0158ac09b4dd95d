/*
 * Checks that cleanupLogsFolder keeps only the two newest .hprof files and drops files older than
 * two weeks. The oldest of three dumps goes, and so does the 15-day file, while the 13-day file
 * stays.
 */
package com.jetbrains.toolbox.interop

import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class LoggingTest {
    @Test
    fun `log cleanup keeps the two newest memory dumps and drops files older than two weeks`() {
        val dir = createTempDirectory("logs").toFile()
        try {
            fun file(name: String, age: Duration) = File(dir, name).apply {
                writeText(name)
                // Age is expressed through the modification time.
                setLastModified(Instant.now().minus(age).toEpochMilli())
            }
            file("a.hprof", Duration.ofHours(3))
            file("b.hprof", Duration.ofHours(2))
            file("c.hprof", Duration.ofHours(1))
            file("old-stdout.txt", Duration.ofDays(15))
            file("recent-stdout.txt", Duration.ofDays(13))

            cleanupLogsFolder(dir)

            assertEquals(listOf("b.hprof", "c.hprof", "recent-stdout.txt"), dir.list()!!.sorted())
        } finally {
            dir.deleteRecursively()
        }
    }
}
