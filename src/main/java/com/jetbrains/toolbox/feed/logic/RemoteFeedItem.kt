/*
 * Extension helpers and comparators for RemoteFeedItem cover display strings, a validity check
 * that logs failures, step lists that default to empty, ordering keys and JSON encoding through
 * jsonx. The quality comparator and the name comparator both fall back to the version comparator.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Sorts in descending order, so the item whose orMax() major version is greater comes first; on a
 * tie, the greater build comes first.
 */
val compareRemoteFeedItemByVersion = Comparator<RemoteFeedItem> { a, b ->
    val ao = a.majorVersion.orMax()
    val bo = b.majorVersion.orMax()
    if (ao == bo) b.build.compareTo(a.build)
    else bo.compareTo(ao)
}

fun RemoteFeedItem.getPresentableFullNameAndVersion(): String = if (version.isEmpty()) name else "$name $version"

/**
 * Validity comes from the package alone; a false result is also logged with the application type
 * and version.
 */
fun RemoteFeedItem.isValid(): Boolean = `package`.isValid().also {
    if (!it) Logger.error("Feed Item is INVALID: ${this.applicationType} $version")
}

val RemoteFeedItem.versionAndBuild: String
    get() = "$version (${build})"

fun RemoteFeedItem.getSupersededTypes(): List<ApplicationType> = supersedes.map { it.id }

fun RemoteFeedItem.getPostInstallSteps(): List<AdditionalInstallStep> = afterInstall?.steps ?: emptyList()
fun RemoteFeedItem.getBeforeUninstallSteps(): List<AdditionalInstallStep> = beforeUninstall?.steps ?: emptyList()

fun RemoteFeedItem.qualityOrder(): Int = quality.orDefault().order
fun RemoteFeedItem.versionOrder(): Int = majorVersion.orMax().order

fun RemoteFeedItem.toJson(): JsonObject = jsonx.encodeToJsonElement(
    RemoteFeedItem.serializer(),
    this
) as JsonObject

/**
 * Two items count as the same when application type and build match; name and version are ignored.
 */
fun RemoteFeedItem.isEqualByID(item: RemoteFeedItem) = applicationType == item.applicationType && build == item.build

val compareRemoteFeedItemByQualityAndVersion = Comparator<RemoteFeedItem> { a, b ->
    val aq = a.qualityOrder()
    val bq = b.qualityOrder()
    // The arguments are swapped here, so items of equal quality come out with the lower version
    // and build first, the reverse of compareRemoteFeedItemByVersion; different qualities order by
    // the higher quality order first.
    if (aq == bq) compareRemoteFeedItemByVersion.compare(b, a)
    else bq.compareTo(aq)
}

val compareRemoteFeedItemByNameAndVersion = Comparator<RemoteFeedItem> { a, b ->
    val byName = a.name.compareTo(b.name)
    // Names sort ascending; equal names fall back to the version comparator without swapping, so
    // the newest comes first.
    if (byName != 0) byName else compareRemoteFeedItemByVersion.compare(a, b)
}
