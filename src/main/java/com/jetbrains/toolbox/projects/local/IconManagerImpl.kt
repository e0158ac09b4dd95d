/*
 * Keeps a map from icon ids to data URLs that is loaded from a cache file once, when the object is
 * built, and extended on each new add by appending that URL to the file. Ids are SHA-256 digests
 * of the URL text, so identical icons share one entry and one line.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.project.IconId
import com.jetbrains.toolbox.datamodel.project.IconManager
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.util.sha256Hex
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import okio.FileSystem
import okio.Path
import okio.buffer

class IconManagerImpl(
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val cacheFile: Path
) : IconManager {

    private val defaultCharset = Charset.defaultCharset()

    /**
     * Filled from the file during construction; after that, lookups read only this map, never the
     * file.
     */
    private val icons: ConcurrentHashMap<IconId, DataUrl> = ConcurrentHashMap(getFromFile())

    // The file holds one data URL per line
    private fun getFromFile(): Map<IconId, DataUrl> {
        return if (!fileSystem.exists(cacheFile))
            emptyMap()
        else
            fileSystem.source(cacheFile)
                .buffer()
                .use {
                    // A trailing separator leaves an empty last piece, which the filter drops;
                    // duplicate lines give the same key and collapse into one entry.
                    it.readByteArray().decodeToString()
                        .split(OS.lineSeparator)
                        .filter(String::isNotEmpty)
                        .map(::DataUrl)
                        .associateBy { url -> url.key() }
                }
    }

    override operator fun get(iconId: IconId): DataUrl? =
        icons[iconId]

    /**
     * putIfAbsent returns null only for the first caller with a given id, so concurrent adds
     * append each new icon once, and the id is returned either way.
     */
    override fun add(icon: DataUrl): IconId =
        icon.key().also { iconId ->
            if (icons.putIfAbsent(iconId, icon) == null) {
                fileSystem.appendingSink(cacheFile)
                    .buffer()
                    .use {
                        it.writeString(icon.value, defaultCharset)
                        // The separator after each URL keeps one URL per line, matching the split
                        // in getFromFile.
                        it.writeString(OS.lineSeparator, defaultCharset)
                    }
            }
        }

    // An icon's id is the SHA-256 hex digest of its data URL
    fun DataUrl.key() = IconId(value.sha256Hex())
}
