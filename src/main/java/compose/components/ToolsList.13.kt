/*
 * Renders one installed tool's status: a progress bar while the entry's progress exists and isn't
 * hidden, otherwise version text wrapped in a build tooltip. Settings are collected as state, so
 * changing the internal options recomposes the label.
 */
package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.unit

// Draws a tool's version line (or its progress bar) and the link to what is new in the default update.
@Composable
internal fun ToolDescription(entry: ApplicationManagerModelLocalEntryModel, opening: Boolean) {
  val i18n = LocalI18n.current

  val settings by LocalSettingsManager.current.settings.collectAsState()
  val progress = entry.progress
  // Build numbers appear only when internal settings are enabled; entries with isDetected follow
  // showManuallyInstalledBuild, all others follow showInstalledBuild.
  val displayBuildNumber = settings.internal.enabled && if (entry.isDetected) settings.internal.showManuallyInstalledBuild else settings.internal.showInstalledBuild

  Column(modifier = Modifier) {
    Row {
      if (progress != null && progress.state.value.type != ActionProgress.ProgressType.HIDDEN) {
        ProgressBar(progress)
      }
      else {
        // Memoized on release date and locale. This is empty unless both released and expires are
        // non-null; otherwise it is a newline plus the formatted date, so the date becomes a
        // second tooltip line.
        val releasedDate = remember(entry.feedItem.released, i18n.locale) {
          entry.feedItem.released?.let {
            if (entry.feedItem.expires != null) "\n${formatReleasedDate(it, i18n.locale)}" else ""
          } ?: ""
        }
        TooltipArea(tooltip = i18n.tr("Build {{version}}", "version" to "${entry.feedItem.build}$releasedDate")) {
          // While opening, the whole label is replaced. Otherwise, if shouldDisambiguate is set
          // and a filter quality exists, a translated "will update to" suffix naming that quality
          // is appended.
          val version =
            if (opening) i18n.tr("Opening…") else (getToolVersion(entry.feedItem, displayBuildNumber) + if (entry.shouldDisambiguate) entry.settings?.filter?.quality?.name?.let { " " + i18n.tr("will update to {{name}} when released", "name" to i18n.tr(it)) }
                                                                                                                                                                                                 .orEmpty() else "")
          SecondaryText(version)
        }
      }
    }

    // The spacer and link appear only when the default update has a non-null whatsNew.
    if (entry.defaultUpdate?.whatsNew != null) {
      Spacer(Modifier.height(0.75.unit))
      WhatsNewInToolLink(entry, sourceForFUS = FusEnums.UISource.TOOL_TAB)
    }
  }
}
