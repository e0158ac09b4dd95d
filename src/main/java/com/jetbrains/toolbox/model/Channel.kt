package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import okio.Path

@Serializable
data class Channel(
    val applicationType: ApplicationType,
    val displayName: String,
    val qualityFilter: UpdateFilter,
    @Serializable(with = OkioPathSerializer::class)
    val installationFolder: Path,
    val autoUpdate: Boolean,
    private val runAsAdministrator: Boolean = false,
) {
    /**
     * Transient and declared in the body, so it is not serialized and is left out of equals,
     * hashCode and copy.
     */
    @Transient
    val lock = Mutex()
}
