package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.Cache
import com.jetbrains.toolbox.tools.toolInstance
import kotlin.test.*
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.FileSystem

class CacheManagerImplTest {
    private val fs = FileSystem.SYSTEM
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
        var tries = 0
        while (!(fs.exists(file) && fs.read(file) { readUtf8() }.let { "IDE IU" in it && it.endsWith("}") }) && tries++ < 100) Thread.sleep(50)
        assertEquals(saved, CacheManagerImpl(file, Cache.serializer(), defaultValue = Cache()).also { it.cancel() }.cache.value)
        first.cancel()

        fs.write(file) { writeUtf8("{broken") }
        assertEquals(Cache(), CacheManagerImpl(file, Cache.serializer(), defaultValue = Cache()).also { it.cancel() }.cache.value)
    }
}
