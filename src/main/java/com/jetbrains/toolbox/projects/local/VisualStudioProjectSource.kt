/*
 * Builds the list of Visual Studio solutions on Windows from per-version registry keys under the
 * current user's SOFTWARE\Microsoft\VisualStudio key. Each solution gets an open action for the
 * matching detected Visual Studio item and one for every Rider entry in the application model. A
 * coroutine started at construction watches the model and emits an update request whenever the set
 * of Rider entries changes, so the projects are rebuilt with the new open actions. getProjects
 * reads riderFeedItems, which only that coroutine writes, and passes its result through
 * LocalProjectsHelper merging.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WellKnownApplications
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.findVsFeedItem
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager

import java.io.File
import java.time.Instant

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import okhttp3.internal.toImmutableList

import org.tinylog.kotlin.Logger

/**
 * The cache and the 500 millisecond duration go to ProjectSource; by default the work runs on the
 * IO dispatcher under a supervisor job.
 */
class VisualStudioProjectSource(
  private val modelHolder: ApplicationManagerModelHolder,
  private val localFeed: LocalApplications,
  vsProjectsCache: CacheManagerImpl<List<LocalProject>>,
  private val openItemManager: OpenItemManager,
  coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource<LocalProject>(vsProjectsCache, 500.toDuration(DurationUnit.MILLISECONDS), coroutineContext) {

  /**
   * Rider entries from the latest non-null model, kept to compare against each new snapshot.
   */
  private var riderFeedItems = listOf<ApplicationManagerModelLocalEntry>()

  init {
    launch {
      // collectLatest drops handling of an older model when a newer one arrives; a null model is
      // skipped and leaves the current Rider list in place.
      modelHolder.model.collectLatest { model ->
        val newRiderFeedItems = (model ?: return@collectLatest).localEntries.filter { it.applicationType == WellKnownApplications.rider }
        // Structural list equality, so an equal list in a new instance requests no update.
        if (newRiderFeedItems != riderFeedItems) {
          riderFeedItems = newRiderFeedItems.toImmutableList()
          updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED)
        }
      }
    }
  }

  override suspend fun getProjects(): List<LocalProject> {
    val projects = mutableListOf<LocalProject>()
    // Registry lookups are Windows-only; on other systems the result is an empty list.
    if (!OS.isWindows) {
      return projects
    }

    val applicationTypes = localFeed.detectedItems.value

    val vs14 = BuildNumber("14.0")
    val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"
    // Each subkey name is used as a version string, both to find the installed item and to build
    // the per-version key path.
    val vsVersions = Win32Integration.listRegKeys(Win32Registry.Hive.HKCU, vsBaseRegPath)
    for (vsVersion in vsVersions) {

      val feedItem = applicationTypes.findVsFeedItem(ApplicationType("VisualStudio$vsVersion"))
      // Versions with registry data but no detected Visual Studio item are skipped, so every
      // project has an application to open it.
      if (feedItem == null) {
        Logger.info("recent projects search for Visual Studio$vsVersion is ignored since it isn't installed")
        continue
      }

      // From 14.0 on, entries live under MRUItems and use a single bar separator; older versions
      // use ProjectMRUList and a double bar.
      val isVs14orNewer = vs14 <= BuildNumber(vsVersion)
      val key = if (isVs14orNewer) "$vsBaseRegPath\\$vsVersion\\MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items" else "$vsBaseRegPath\\$vsVersion\\ProjectMRUList"
      for (valueName in Win32Integration.listRegValues(Win32Registry.Hive.HKCU, key)) {
        val valueNow = Win32Integration.readRegValue(Win32Registry.Hive.HKCU, key, valueName) ?: continue
        var value = valueNow

        val separatorIndex = value.indexOf(if (isVs14orNewer) "|" else "||")
        // Keeps only the text before the first separator; with no separator, or one at index 0,
        // the whole value stays. Example: C:\a\b.sln|x becomes C:\a\b.sln.
        if (separatorIndex > 0) {
          value = value.take(separatorIndex)
        }

        // The suffix check ignores case, so .SLN also passes.
        if (!value.endsWith(".sln", ignoreCase = true)) {
          Logger.info("file name in registry value $valueName key $key doesn't end with '.sln', skipping")
          continue
        }

        // Value may contain environment variables
        val expandedSlnFilePath = expandEnvironmentVariables(value)
        if (value != expandedSlnFilePath) {
          Logger.info("expanded file name $value to $expandedSlnFilePath")
        }

        val slnFile = File(expandedSlnFilePath)

        // A relative path would resolve against the process working directory, not a stored
        // location.
        if (!slnFile.isAbsolute) {
          Logger.info("file path $expandedSlnFilePath in registry value $valueName key $key isn't absolute, skipping")
          continue
        }

        if (!slnFile.exists()) {
          Logger.info("file $expandedSlnFilePath in registry value $valueName key $key doesn't exist, skipping")
          continue
        }

        // Starts from the solution's own modification time; a later time on a same-named satellite
        // file beside it replaces the guess. File.lastModified gives 0 for a missing file, so
        // absent satellites never win.
        var lastAccessGuess = slnFile.lastModified()
        for (ext in listOf(".sdf", ".suo", ".v12.suo")) {
          // Uses the canonical parent, so satellites are looked up beside the resolved solution
          // file.
          val satelliteFile = File(slnFile.canonicalFile.parent + StandardPaths.separator + slnFile.nameWithoutExtension + ext)

          val satelliteLastModified = satelliteFile.lastModified()
          if (satelliteLastModified > lastAccessGuess) {
            lastAccessGuess = satelliteLastModified
          }
        }

        val absolutePath = slnFile.absolutePath
        val instant = Instant.ofEpochMilli(lastAccessGuess)
        Logger.debug("adding recent project file $absolutePath last access guessed time ${instant.toISOString()}")
        var project = LocalProject(
          slnFile.nameWithoutExtension, slnFile.absolutePath, slnFile.absolutePath, lastModified = kotlinx.datetime.Instant.fromEpochMilliseconds(lastAccessGuess)
        )
        // Opens first with this version's Visual Studio item and no custom name, then adds one
        // action per Rider entry with its custom name, all stamped with the project's time.
        val openItems = mutableListOf(openItemManager.getOpenItem(feedItem, null, project.lastModified))
        riderFeedItems.forEach {
          openItems.add(openItemManager.getOpenItem(it.localItem, it.getCustomName(), project.lastModified))
        }

        // Appends to the open items the project already had rather than replacing them.
        project = project.copy(
          openItems = project.openItems + openItems
        )
        projects.add(project)
      }
    }

    // The list can hold the same solution once per version listing it; it goes through
    // mergeProjects before returning.
    return with(LocalProjectsHelper) { projects.mergeProjects() }
  }
}
