/*
 * Exercises CacheManagerImpl's persistence. A value assigned to its cache flow is written to a
 * JSON file in the background, and a fresh instance over the same file starts with that value. An
 * unparsable file makes the instance fall back to the given default.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.tools.toolInstance
import kotlin.test.*
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem

class CacheManagerImplTest {
    private val fs = FileSystem.SYSTEM
    /**
     * A nanoTime suffix gives each test instance its own folder under the system temp directory,
     * and cleanup deletes it recursively.
     */
    private val dir = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "cache-${System.nanoTime()}"

    @AfterTest
    fun cleanup() {
        fs.deleteRecursively(dir)
    }

    @Test
    fun `every change is saved and read back at the next start, a broken file gives the default`() = runBlocking {
        fs.createDirectories(dir)
        val file = dir / "tools.json"
        val first = CacheManagerImpl(file, Cache.serializer(), defaultValue = Cache())
        val saved = Cache(local = listOf(toolInstance(dir / "IDE IU")))
        first.cache.value = saved
        // the saver truncates and rewrites the file: wait for the saved value, then for the write to end
        withTimeout(60_000) { while (!(fs.exists(file) && "IDE IU" in fs.read(file) { readUtf8() })) delay(20) }
        first.coroutineContext.job.cancelAndJoin()
        // The second manager's job is cancelled and joined before its value is read, so the
        // assertion sees only what was loaded from the file at construction.
        assertEquals(saved, CacheManagerImpl(file, Cache.serializer(), defaultValue = Cache()).also { it.coroutineContext.job.cancelAndJoin() }.cache.value)

        // Overwriting the file with malformed JSON makes the next manager start with defaultValue,
        // here an empty Cache.
        fs.write(file) { writeUtf8("{broken") }
        assertEquals(Cache(), CacheManagerImpl(file, Cache.serializer(), defaultValue = Cache()).also { it.cancel() }.cache.value)
    }
}
