/*
 * Builds the two tool lists a screen shows as StateFlows, both rebuilt whenever the i18n instance,
 * the tool manager's model or the feed changes. Installed entries come from the model, with vendor
 * text and release date localized. Available entries are feed tools whose application type has no
 * installed channel, sorted by the feed's order value and pointing at the stable version's latest
 * build. updateApplication hands a chosen update back to the tool manager in a new coroutine.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.logic.latestBuild
import com.jetbrains.toolbox.feed.logic.stableVersion
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.util.combineStates
import com.jetbrains.toolbox.util.mapState
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ToolsListViewModel(
    feedProvider: FeedProvider,
    private val toolManager: ToolManager,
    i18n: StateFlow<I18n>
) {
    /**
     * One entry per model tool, in model order, rebuilt in full on every change of either input.
     */
    val installed: StateFlow<List<InstalledToolViewState>> = combineStates(
        i18n,
        toolManager.model.mapState { it.tools }
    ) { i18n, modelTools ->
        modelTools.map { tool ->
            val channel = tool.toolInstance.channel
            val build = tool.toolInstance.build
            val toolVersion = tool.toolInstance.build
            val release = toolVersion.build
            // The date gets a leading newline so it sits on its own line; it stays empty when
            // there is no release time or formatting fails.
            val released = release.released?.let { released ->
                "\n${formatReleasedDate(released, i18n.locale)}"
            } ?: ""

            // whatsNew prefers the build's text over the version's, and updateItem exists only
            // while the model reports an update for that tool.
            InstalledToolViewState(
                toolId = channel.applicationType,
                channelId = ChannelId(channel.installationFolder),
                name = channel.displayName,
                version = build.version.name,
                build = build.build.id,
                vendor = build.tool.vendor?.let { vendor ->
                    i18n.tr("by {{vendor}}", "vendor" to vendor.name)
                },
                icon = build.version.icon,
                whatsNew = build.build.whatsNew ?: build.version.whatsNew,
                releasedDate = released,
                downgradeItem = null,
                updateItem = tool.update?.let { UpdateItem.from(it.build) },
                progress = tool.status.progress
            )
        }
    }

    val available: StateFlow<List<AvailableToolViewState>> = combineStates(
        i18n,
        toolManager.model.mapState { it.tools },
        feedProvider.feed.mapState { it.tools }
    ) { i18n, modelTools, feed ->
        val modelApplications = modelTools.map { it.channel.applicationType }.toSet()
        feed
            .filter { it.applicationType !in modelApplications }
            .sortedBy { it.orderValue }
            .map {
                // bestDistribution reuses the stable version name and latest build number shown in
                // the same entry.
                AvailableToolViewState(
                    toolId = it.applicationType,
                    name = it.name,
                    description = i18n.tr(it.description),
                    vendor = it.vendor?.name,
                    icon = it.stableVersion.icon,
                    stableVersionName = it.stableVersion.name,
                    latestBuildNumber = it.stableVersion.latestBuild.number,
                    isFresh = false,
                    languages = it.languages,
                    bestDistribution = DistributionId(
                        it.applicationType,
                        it.stableVersion.name,
                        it.stableVersion.latestBuild.number
                    )
                )
            }

    }

    private fun formatReleasedDate(dateTime: LocalDateTime, locale: Locale): String {
        return try {
            val ld = dateTime.toJavaLocalDateTime()
            // A time of exactly 0:00 is treated as date-only; for example 9:05 adds "9:05" after
            // the year, while 0:00 adds nothing.
            val pattern = if (ld.get(ChronoField.HOUR_OF_DAY) == 0 && ld.get(ChronoField.MINUTE_OF_HOUR) == 0) {
                DateTimeFormatter.ofPattern("dd MMM yyyy")
            } else {
                DateTimeFormatter.ofPattern("dd MMM yyyy H:mm")
            }
            // The locale sets the month abbreviation language and localized formatting details.
            pattern
                .withLocale(locale)
                .localizedBy(locale)
                .format(ld)

        } catch (t: Throwable) {
            // Any failure is logged and turned into an empty string, so one bad date never breaks
            // the installed list.
            Logger.error(t)
            ""
        }
    }

    fun updateApplication(channelId: ChannelId, updateItem: UpdateItem) {
        // The call returns at once; the update runs on the tool manager as a coroutine scope, with
        // no result or error reported back here.
        toolManager.launch {
            toolManager.update(
                channelId.path,
                updateItem.distributionId.versionName,
                updateItem.distributionId.buildNumber.value
            )
        }
    }
}
