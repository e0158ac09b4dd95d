/*
 * Models a local project as a serializable record tagged "local-project", keyed by its path, and
 * defines how local projects sort against each other. Comparisons with any other Project kind use
 * the parent's ordering.
 */
package com.jetbrains.toolbox.datamodel.project

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.VcsInfo
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("local-project")
data class LocalProject(
    override val name: String,
    val path: String,
    override val displayPath: String,
    val defaultOpenItem: ApplicationIdAndChannel = ApplicationIdAndChannel.Empty,
    @Serializable(InstantIso8601Serializer::class)
    val lastModified: Instant,
    val lightIconId: IconId? = null,
    val darkIconId: IconId? = null,
    val favorite: Boolean = false,
    val vcsInfo: Set<VcsInfo> = setOf(),
    val openItems: Set<OpenItem> = setOf(),
) : Project() {
    /**
     * The key depends only on path, so entries with the same path share a key; for example, path
     * "/a" gives "project-/a".
     */
    override fun key(): String {
        return "project-$path"
    }

    // Favorites come first; otherwise ordered by last modification time, then by name.
    override fun compareTo(other: Project): Int {
        if (other !is LocalProject) {
            return super.compareTo(other)
        }
        return if (this.favorite && other.favorite) {
            // Operands are swapped here, so two favorites sort by name in descending order: "b"
            // comes before "a".
            other.name.compareTo(this.name)
        } else if (this.favorite && !other.favorite) {
            -1
        } else if (!this.favorite && other.favorite) {
            1
        } else if (this.lastModified == other.lastModified) {
            this.name.compareTo(other.name)
        } else {
            this.lastModified.compareTo(other.lastModified)
        }
    }
}
