/*
 * Shows one installed tool's status line. If the entry has progress that is not hidden, a progress
 * bar is shown; otherwise a tooltip-wrapped secondary text is shown, with the build in the
 * tooltip. The current settings decide whether the build number is appended to the version. A
 * what's-new link is added below only when a pending update carries release notes.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.unit

/*
 * Renders the description of an installed tool: its version line,
 * or a progress bar while an action is running.
 */
@Composable
internal fun ToolDescription(
  entry: InstalledToolViewState,
  shouldShowOpeningLabel: Boolean
) {
  val i18n = LocalI18n.current
  val settingsManager = LocalSettingsManager.current
  // Collecting as state makes the text recompose whenever the settings change.
  val configuration by settingsManager.settings.collectAsState()
  val progress = entry.progress
  // Both internal flags must be true, so the build stays hidden unless internal mode is enabled.
  val showInstalledBuild = configuration.internal.enabled && configuration.internal.showInstalledBuild

  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      // Progress in the HIDDEN state counts as no progress, so the version text is shown instead.
      if (progress != null && progress.state.value.type != ActionProgress.ProgressType.HIDDEN) {
        ProgressBar(progress)
      } else {
        TooltipArea(tooltip = i18n.tr("Build {{version}}", "version" to entry.build.toString() + entry.releasedDate)) {
          // The opening label takes precedence; otherwise version "1.2" with build "123" and the
          // flag on gives "1.2 123".
          val text = when {
            shouldShowOpeningLabel -> i18n.tr("Opening…")
            else -> entry.version + if (showInstalledBuild) " " + entry.build else ""
          }

          SecondaryText(text)
        }
      }
    }


    // The spacer and link appear together, and only when both updateItem and whatsNew are
    // non-null.
    entry.updateItem?.let { update ->
      val whatsNew = update.whatsNew
      if (whatsNew != null) {
        Spacer(Modifier.height(0.75.unit))
        WhatsNewInToolLink(tool = entry, sourceForFUS = FusEnums.UISource.TOOL_TAB)
      }
    }
  }
}
