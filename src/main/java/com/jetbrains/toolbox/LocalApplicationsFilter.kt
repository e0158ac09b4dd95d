/*
 * Decides whether a RemoteFeedItem counts as an update for one channel by checking application
 * type, a quality ceiling, an optional exact major version, expiry and a list of skipped builds. A
 * filter is built from a feed item or from stored ChannelSettings, then changed through
 * updateQuality, toggleVersionFilter and skipUpdate. toFilterInSettings and
 * updateFilterSettingsJSON write it back as an UpdateFilter. The skip list is copied on
 * construction and on export, so later skipUpdate calls do not reach lists held by callers, copies
 * or exported settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getSupersededTypes
import com.jetbrains.toolbox.feed.logic.orDefault
import com.jetbrains.toolbox.feed.logic.orMax
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

class LocalApplicationsFilter private constructor(
  private var myApplicationType: ApplicationType,
  private var myQualityLevel: ApplicationQuality?,
  private var myVersionLevel: ApplicationMajorVersion?,
  skippedUpdates: List<BuildNumber>,
) {
  /**
   * This class's own mutable copy of the list, so the list passed in is not changed by skipUpdate.
   */
  private val mySkippedUpdates: MutableList<BuildNumber> = skippedUpdates.toMutableList()

    constructor(other: LocalApplicationsFilter) : this(
        other.myApplicationType,
        other.myQualityLevel,
        other.myVersionLevel,
        other.mySkippedUpdates.toMutableList(),
    )

    fun toFilterInSettings(): UpdateFilter {
        return UpdateFilter(
            applicationId = myApplicationType,
            quality = myQualityLevel.orDefault(),
            version = myVersionLevel,
            skipped = mySkippedUpdates.toMutableList(),
        )
    }

    fun updateFilterSettingsJSON(data: ChannelSettings): ChannelSettings {
        return data.copy(
            filter = toFilterInSettings(),
        )
    }

    fun accept(item: RemoteFeedItem): AcceptionLevels {
        // A type check passes when the types match or when the item names this filter's type among
        // the types it supersedes.
        if (myApplicationType != item.applicationType && !item.getSupersededTypes().contains(myApplicationType)) {
            return AcceptionLevels.DECLINED
        }

        // Quality works as a ceiling: with filter order 1, an item of order 1 passes and an item
        // of order 2 is declined. A null filter quality accepts any quality.
        if (myQualityLevel != null && myQualityLevel!!.order < item.quality.orDefault().order) {
            return AcceptionLevels.DECLINED
        }

        // A set version must match exactly; an item without a major version is compared through
        // orMax.
        if (myVersionLevel != null && myVersionLevel!!.order != item.majorVersion.orMax().order) {
            return AcceptionLevels.DECLINED
        }

        val expirationDate = item.expires
        // The expiry is a local date-time, read in the system's default time zone before it is
        // compared with now.
        if (expirationDate != null && expirationDate.toInstant(TimeZone.currentSystemDefault()) < Clock.System.now()) {
            return AcceptionLevels.DECLINED
        }

        // The skip check runs last, so SKIPPED is returned only for builds that pass every other
        // check.
        if (mySkippedUpdates.contains(item.build)) {
            return AcceptionLevels.SKIPPED
        }
        return AcceptionLevels.ACCEPTED
    }

    companion object {
        /**
         * Copies the item's type and quality and starts with no version filter and an empty skip
         * list.
         */
        fun fromFeedItem(item: RemoteFeedItem): LocalApplicationsFilter {
            return LocalApplicationsFilter(
                item.applicationType,
                item.quality,
                null,
                emptyList<BuildNumber>(),
            )
        }

        fun fromFeedItem(item: LocalFeedItem): LocalApplicationsFilter {
            return fromFeedItem(item.feedItem)
        }

        fun fromSettingsJSON(json: ChannelSettings?): LocalApplicationsFilter {
            // Settings with a null, missing or empty application id end in error, which throws
            // IllegalStateException.
            if (json != null && !json.filter.applicationId?.value.isNullOrEmpty()) {
                return LocalApplicationsFilter(
                    json.filter.applicationId ?: ApplicationType(""),
                  json.filter.quality,
                  json.filter.version,
                  json.filter.skipped,
                )
            }

            error("No settings were found")
        }
    }

    fun quality(): ApplicationQuality? {
        return myQualityLevel
    }

    fun majorVersion(): ApplicationMajorVersion? {
        return myVersionLevel
    }

    fun updateQuality(quality: ApplicationQuality) {
        myQualityLevel = quality
    }

    /**
     * This is a toggle, not a setter: after setting V1, calling toggleVersionFilter(V2) clears the
     * filter to null instead of switching it to V2.
     */
    fun toggleVersionFilter(version: ApplicationMajorVersion) {
        if (myVersionLevel == null) {
            myVersionLevel = version
        } else {
            myVersionLevel = null
        }
    }

    /**
     * A build can be added more than once; accept only checks whether the build is contained in
     * the list.
     */
    fun skipUpdate(build: BuildNumber) {
        mySkippedUpdates.add(build)
    }
}
