/*
 * Mirrors a JSON-serialized value between a file and a StateFlow. The constructor reads the file
 * once, falling back to defaultValue when the file is absent or fails to decode. A coroutine then
 * writes every value the flow emits back to the file. A StateFlow hands its current value to a new
 * collector straight away, so the loaded or default value is rewritten at startup. Read and write
 * errors are logged and never thrown.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CacheManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class CacheManagerImpl<T : Any>(
  internal val path: Path,
  private val serializer: KSerializer<T>,
  private val fileSystem: FileSystem = FileSystem.SYSTEM,
  defaultValue: T,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : CacheManager<T>, CoroutineScope {

  /**
   * Lenient parsing that ignores unknown keys lets files with extra fields still load; values
   * equal to their defaults are left out when writing.
   */
  private val parser = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    isLenient = true
    prettyPrint = false
  }

  override val cache: MutableStateFlow<T> = MutableStateFlow(loadCache() ?: defaultValue)

  init {
    // Persist every new cache value to disk.
    launch { cache.collectLatest { saveToFile(it); Logger.debug("Saved to file: $path") } }
  }

  private fun loadCache(): T? {
    if (!fileSystem.exists(path)) return null

    return try {
      fileSystem.source(path).buffer().use {
        parser.decodeFromBufferedSource(serializer, it).also {
          Logger.info("Retrieved from file: $path")
        }
      }
    } catch (e: Exception) {
      Logger.warn(e, "Could not decode projects from file: $path")
      null
    }
  }

  private fun saveToFile(value: T) {
    try {
      // The okio sink replaces the whole file on each save rather than appending.
      fileSystem.sink(path).buffer().use {
        parser.encodeToBufferedSink(serializer, value, it)
      }
    } catch (e: Exception) {
      Logger.warn(e, "Could not write projects to file: $path")
    }
  }
}
