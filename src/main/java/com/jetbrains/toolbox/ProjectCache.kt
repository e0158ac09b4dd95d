package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.LocalProject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe map from a key to the cached project list and its modification time.
 */
open class ProjectCache {
    private var cache: ConcurrentHashMap<String, ProjectCacheItem> = ConcurrentHashMap()

    fun cached(key: String): Boolean {
        return cache.containsKey(key)
    }

    open fun update(key: String, value: ProjectCacheItem) {
        cache[key] = value
    }

    /**
     * An unknown key yields an empty list.
     */
    open fun getProjects(key: String): List<LocalProject> {
        return cache[key]?.projects ?: emptyList()
    }

    /**
     * An unknown key falls back to Long.MIN_VALUE instead of a real timestamp.
     */
    fun lastModified(key: String): Long {
        return cache[key]?.lastModified ?: Long.MIN_VALUE
    }
}
