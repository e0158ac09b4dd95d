/*
 * Describes a serializable entry pairing a project with an application build, read and written
 * under snake_case keys, and ordered by one shared comparator.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.project.IconId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults (key, id, is_installed, title, build, project_last_modified, is_remote)
 * must be present when decoding.
 */
@Serializable
data class OpenItem(
    val key: String,
    @SerialName("id") val applicationType: ApplicationType,
    @SerialName("channel_id") val channelId: String = "",
    @SerialName("is_installed") val installed: Boolean,
    @SerialName("is_detected") val detected: Boolean = false,
    val title: String,
    @SerialName("icon_id") val iconId: IconId? = null,
    val build: BuildNumber,
    @SerialName("project_last_modified") val projectLastModified: Instant,
    @SerialName("is_remote") val isRemote: Boolean
) : Comparable<OpenItem> {

    companion object {
        /**
         * Ascending order puts uninstalled before installed, then detected before undetected, then
         * older projectLastModified first, then title, so two installed items differing only in
         * detection put the detected one first.
         */
        private val openItemComparator: Comparator<OpenItem> = compareBy<OpenItem> { it.installed }
            .thenBy { !it.detected }
            .thenBy { it.projectLastModified }
            .thenBy { it.title }
    }

    override operator fun compareTo(other: OpenItem): Int {
        return openItemComparator.compare(this, other)
    }
}
