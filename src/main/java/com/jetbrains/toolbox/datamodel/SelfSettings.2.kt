package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.ApplicationType
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(
        val internal: InternalSettings = InternalSettings(),
        val autostart: Boolean = true,
        val install_location: String? = null,
        @SerialName("channel_rollback_max_history") val channelHistory: Int = 2,
        val ordering: OrderingSettings = OrderingSettings(),
        val projects: Map<String, ProjectSettings> = emptyMap(),
        val proxy: ProxySettings = ProxySettings(),
        @SerialName("shell_scripts") val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
        val statistics: StatisticsSettings = StatisticsSettings(),
        val network: NetworkSettings = NetworkSettings(),
        val ui: UISettings = UISettings(),
        val tools: ToolsSettings = ToolsSettings(),
        val update: UpdateSettings = UpdateSettings(),
        @SerialName("jetbrains_account") val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
        val intellijPluginsPort: Int? = null,
) {

  /**
   * Languages supported by current configuration; internal languages only when internal mode is enabled.
   */
  val supportedLanguages: List<UILanguage> =
          UILanguage.values().filter { internal.enabled || !it.isInternal }

  /**
   * Only projects explicitly marked favorite; paths with no settings entry are never included.
   */
  val favoriteProjects: Set<String> get() = projects.filterValues { it.favorite }.keys.toSet()

  val hiddenProjects: Map<String, Instant>
    get() = projects
            .filterValues { it.hidden.isNotEmpty() }
            .mapValues {
              return@mapValues try {
                Instant.from(TOOLBOX_FORMATTER.parse(it.value.hidden))
              } catch (e: Throwable) {
                // An unparseable hidden timestamp still leaves the project hidden, dated
                // Instant.MIN so it sorts as the oldest.
                Instant.MIN
              }
            }

  /**
   * Get the default open action for the project path, or the empty one if none is set.
   */
  fun getDefaultOpenItem(projectPath: String): ApplicationIdAndChannel =
          this.projects[projectPath]?.open ?: ApplicationIdAndChannel.Empty

  /**
   * Get custom ordering index for the tool with given application ID and Channel ID.
   */
  fun getOrderingIndex(applicationId: ApplicationType, channel: String): Int {
    this.ordering.local.forEachIndexed { index, item ->
      if (item.applicationId == applicationId && item.channelId == channel) {
        return index
      }
    }

    this.ordering.manual.forEachIndexed { index, item ->
      if (item.applicationId == applicationId && item.channelId == channel) {
        // Manual entries rank after every local entry: with 3 local items, manual index 1 yields
        // 4.
        return this.ordering.local.size + index
      }
    }

    // Tools absent from both lists share one index past all ordered ones, so they sort last.
    return this.ordering.local.size + this.ordering.manual.size
  }

  /**
   * Marks the project at [path] as "hidden" or "visible".
   *
   * @return a copy of this setting object, with updated hidden state of the given project
   */
  fun markProjectHidden(path: String, hidden: Boolean): SelfSettings {
    // A path with no entry starts from default ProjectSettings, so marking creates the entry.
    val projectSettings = projects[path] ?: ProjectSettings()
    // An empty string means visible; hiddenProjects only keeps entries whose hidden value is
    // non-empty.
    val hiddenTime = if (hidden) TOOLBOX_FORMATTER.format(Instant.now()) else ""

    // Map plus pair replaces any existing entry for path, so a repeated call never duplicates a
    // project.
    return copy(projects = projects + (path to projectSettings.copy(hidden = hiddenTime)))
  }

  /**
   * Marks whether the project at [path] is a favorite one.
   *
   * @return a copy of this setting object, with updated favorite status of the given project
   */
  fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
    val projectSettings = projects[path] ?: ProjectSettings()
    return copy(projects = projects + (path to projectSettings.copy(favorite = favorite)))
  }

  /**
   * Sets the [idAndChannel] as default open action for the project at given [path].
   *
   * @return a copy of this setting object, with updated default open action of the given project
   */
  fun setProjectDefaultOpenItem(path: String, idAndChannel: ApplicationIdAndChannel?): SelfSettings {
    val projectSettings = projects[path] ?: ProjectSettings()
    return copy(projects = projects + (path to projectSettings.copy(open = idAndChannel)))
  }

  companion object {
    /**
     * Reading tolerates unknown keys, so settings files with extra fields still load.
     */
    val parser = Json {
      allowStructuredMapKeys = true
      ignoreUnknownKeys = true
    }
    /**
     * Writing to disk omits null fields, and unknown keys are rejected when it decodes.
     */
    val diskWriter = Json {
      allowStructuredMapKeys = true
      ignoreUnknownKeys = false
      explicitNulls = false
      prettyPrint = true
    }
    /**
     * Encodes defaults too, so the string shows every setting, not only the changed ones.
     */
    val stringer = Json {
      allowStructuredMapKeys = true
      ignoreUnknownKeys = false
      prettyPrint = true
      encodeDefaults = true
    }
  }
}
