/*
 * Builds the local project list shown to the user: mergeAndFilter runs a fixed chain that merges
 * entries sharing a path, unhides projects modified since they were hidden, drops still-hidden
 * ones, marks favorites, applies per-path default open items from settings, appends open items for
 * dominating applications and attaches detected Git info. Each step returns a new list of copies
 * except updateHidden, which writes to the settings flow and returns the list as it got it. Git
 * detection results are cached per config path in this object.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.coroutines.flow.update
import kotlinx.datetime.toJavaInstant
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LocalProjectsHelper {

    /**
     * Keyed by the absolute path of a project's .git/config; nothing in this object removes
     * entries, so later lookups for the same path reuse the first result.
     */
    private val vcsInfoCache: ConcurrentHashMap<String, VcsInfo> = ConcurrentHashMap()

    /**
     * On Windows keys compare case-insensitively, so "C:\Proj" and "c:\proj" merge into one
     * project; Locale.ROOT keeps the lowercasing independent of the user's locale.
     */
    private fun LocalProject.getFullPathKey(): String {
        return if (OS.isWindows) {
            path.lowercase(Locale.ROOT)
        } else {
            path
        }
    }

    fun List<LocalProject>.mergeAndFilter(
        localItems: List<ApplicationManagerModelLocalEntry>,
        openItemManager: OpenItemManager,
        settingsManager: SettingsManager
    ): List<LocalProject> {
        val settings = settingsManager.settings.value
        val favorites = settings.favoriteProjects
        val hidden = settings.hiddenProjects
        // hidden is read once before updateHidden changes settings, but removeHidden applies the
        // same date comparison, so projects just unhidden are kept anyway.
        return this
            .mergeProjects()
            .updateHidden(hidden, settingsManager)
            .removeHidden(hidden)
            .setupFavorites(favorites)
            .setDefaultOpenItems(settings)
            .addDominates(localItems, openItemManager)
            .addExistingGitVcs()
    }

    fun List<LocalProject>.mergeProjects(): List<LocalProject> = this
        .groupBy { it.getFullPathKey() }
        .mapValues { entry -> entry.value.toMutableList() }
        .values
        .map { projects ->
            val data = projects.max()
            val openItems = projects.openItems()
            // The merged set is sorted descending, so this picks the highest-ordered installed
            // item; with none installed the representative's default stays.
            val defaultOpenItem = openItems.firstOrNull { it.installed }?.let {
                ApplicationIdAndChannel(it.applicationType, it.channelId)
            } ?: data.defaultOpenItem
            data.copy(
                openItems = openItems,
                defaultOpenItem = defaultOpenItem
            )
        }

    // Keeps the most recent item per key; if any item is installed, the filter is applied, otherwise only the first item is kept
    private fun List<LocalProject>.openItems(): Set<OpenItem> = this
        .flatMap { it.openItems }
        .groupBy { it.key }
        .values
        .mapNotNull { it.maxByOrNull(OpenItem::projectLastModified) }
        .sortedDescending()
        .toMutableSet()
        .let {
            // toMutableSet keeps the sorted order, so the fallback branch keeps the
            // highest-ordered item, and an empty input yields an empty set.
            if (it.any { item -> item.installed }) {
                it.removeIf { item -> OpenItemFilter(item) }
                it
            } else {
                it.firstOrNull()?.let { item -> mutableSetOf(item) } ?: mutableSetOf()
            }
        }

    fun List<LocalProject>.setDefaultOpenItems(settings: SelfSettings): List<LocalProject> = this
        .map {
            val defaultOpenItem = settings.getDefaultOpenItem(it.path)
            // An empty result means no per-path setting exists, so the default chosen during
            // merging is kept.
            if (defaultOpenItem.isEmpty()) {
                it
            } else {
                it.copy(defaultOpenItem = defaultOpenItem)
            }
        }

    // Unhides projects that were modified after they had been hidden
    fun List<LocalProject>.updateHidden(
        hidden: Map<String, Instant>,
        settingsManager: SettingsManager
    ): List<LocalProject> {
        this.forEach { project -> 
            val path = project.path
            // Paths absent from the hidden map need no unhiding.
            val hiddenDate = hidden[path] ?: return@forEach
            // The comparison is strict: a project modified at exactly its hide time stays hidden.
            if (hiddenDate < project.lastModified.toJavaInstant()) {
                settingsManager.settings.update {
                    it.markProjectHidden(path, false)
                }
            }
        }
        return this
    }

    fun List<LocalProject>.setupFavorites(favorites: Set<String>): List<LocalProject> = this
        .map {
            it.copy(favorite = favorites.contains(it.path))
        }

    /**
     * Instant.MIN makes never-hidden projects pass; for example, hidden at 10:00, a project
     * modified at 09:00 is dropped and one modified at 11:00 is kept.
     */
    fun List<LocalProject>.removeHidden(hidden: Map<String, Instant>): List<LocalProject> = this.filter {
        (hidden[it.path] ?: Instant.MIN) < it.lastModified.toJavaInstant()
    }

    fun List<LocalProject>.addDominates(
        localItems: List<ApplicationManagerModelLocalEntry>,
        openItemManager: OpenItemManager
    ): List<LocalProject> {
        // Holds the entries for the dominating item per application type; putIfAbsent keeps only
        // the first list computed for each type during this call.
        val doms = linkedMapOf<ApplicationType, List<ApplicationManagerModelLocalEntry>>()
        return map { project ->
            if (project.openItems.isEmpty()) {
                return@map project
            }
            // Only the type of the first open item decides which dominating entries are offered.
            val app = project.openItems.first().applicationType
            val dominating = ApplicationManagerImpl.findDominatingActivationItem(localItems.map { it.localItem }, app)
            doms.putIfAbsent(
                app,
                localItems.filter { it.localItem == dominating }
            )
            val openItems = project.openItems
            val current = openItems
                .map { it.build to it.applicationType }
                .toSet()
            // Entries whose build and application type already appear among the project's items
            // are skipped, so repeated calls add no duplicates.
            val newOpenItems = doms[app]
                ?.map {
                    openItemManager.getOpenItem(
                        it.localItem,
                        it.getCustomName(),
                        project.lastModified
                    )
                }
                ?.filter { item -> current.none { it == item.build to item.applicationType } }
                .orEmpty()
            project.copy(openItems = openItems + newOpenItems)
        }
    }

    fun List<LocalProject>.addExistingGitVcs(): List<LocalProject> = map {
        val existingGitVcs = it.getExistingGitVcs()
        // NO_VCS means nothing was detected, so the project is returned as is; otherwise the
        // detected info is combined with the existing vcsInfo.
        if (existingGitVcs == VcsInfo.NO_VCS) it else it.copy(vcsInfo = it.vcsInfo + existingGitVcs)
    }

    private fun LocalProject.getExistingGitVcs(): VcsInfo {
        val config = File(path) / ".git" / "config"
        // computeIfAbsent runs the detector only for an absent key, so a project's Git config is
        // examined once per path.
        return vcsInfoCache.computeIfAbsent(config.absolutePath) { key -> ExistingGitVcsDetector(config, this)(key) }
    }
}
