/*
 * Renders the settings page of an installed tool as toggles and fields, with a choice of update
 * target and an uninstall dialog. ToolSettings reads values straight from an
 * ApplicationManagerModelLocalEntryModel and hands changes to handlers built around the
 * application manager. InstalledToolSettings draws the same controls from an
 * InstalledToolSettingsViewState and sends changes to an InstalledToolMetaViewModel. In both, an
 * uninstall-info state decides whether the dialog shows; a confirmed dialog clears that state and
 * then navigates back.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.viewmodel.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState

import compose.components.ToolUninstallInfo
import compose.components.UninstallToolDialog
import compose.components.form.BooleanPreference
import compose.components.form.Field

import jewel.NoIndication
import jewel.localOnInputEventDelay
import jewel.unit

import navigation.LocalNavigator

import unnamed.APP_HORIZONTAL_PADDING

@Composable
internal fun ToolSettings(tool: ApplicationManagerModelLocalEntryModel) {
  val applicationManager = LocalApplicationManager.current
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // While this holds null the dialog is hidden; the Uninstall… text below fills it in to open the
  // dialog.
  var uninstallingToolState by remember { mutableStateOf<ToolUninstallInfo?>(null) }
  // Confirm and cancel both reset the state to null so the dialog closes; only confirm also leaves
  // the page.
  UninstallToolDialog(uninstallingToolState, onConfirm = {
    uninstallingToolState = null
    navigator.back()
  }, onCancel = {
    uninstallingToolState = null
  })

  // Every preference composed inside this block reads 400L from localOnInputEventDelay.
  CompositionLocalProvider(
    localOnInputEventDelay provides 400L,
  ) {
    // Tools installed via a link have no update settings
    if (tool.settings?.installedViaLink != true) {
      BooleanPreference(
        text = i18n.tr("Install updates automatically"),
        value = tool.settings?.installAutomatically ?: false,
        onChange = ToolAutoUpdateHandler(applicationManager, tool)
      )

      // With a single quality level there is nothing to pick between, so the update-to field is
      // left out.
      if (tool.filter.quality.levels.size > 1) {
        Field(
          label = { ToolUpdateToLabel(i18n)(this) }
        ) {
          ToolSettingsField(tool, i18n, applicationManager)(this)
        }
      }

      BooleanPreference(
        text = i18n.tr("Keep using {{version}}", "version" to tool.feedItem.majorVersion.name),
        description = i18n.tr("Ignore updates after the current version"),
        value = tool.filter.majorVersion.selected,
        onChange = ToolSettingsAutoUpdateSetter(applicationManager, tool),
      )
    }

    // This sits outside the link check, so even tools installed via a link show their
    // configuration section.
    ConfigurationSection(tool)
  }

  val interactionSource = remember { MutableInteractionSource() }
  // A click first logs a tool-settings counter and then stores the tool's name, application type
  // and channel id, which opens the dialog above.
  Text(
    text = i18n.tr("Uninstall…"),
    modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING, top = 3.unit)
      .clickable(
        interactionSource,
        indication = NoIndication,
        role = Role.Button,
        onClick = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, ToolSettingsUninstallLogger)
          uninstallingToolState = ToolUninstallInfo(
            tool.feedItem.name,
            tool.feedItem.applicationType,
            tool.channelId
          )
        }
      )
      .pointerHoverIcon(PointerIcon.Hand),
    color = MaterialTheme.colors.onError
  )
}

@Composable
internal fun InstalledToolSettings(
  settings: InstalledToolSettingsViewState,
  model: InstalledToolMetaViewModel
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Nothing composed in this function assigns this state, so the dialog opens only if something
  // sets it.
  var uninstallingToolState by remember { mutableStateOf<ToolUninstallInfo?>(null) }
  UninstallToolDialog(uninstallingToolState, onConfirm = {
    uninstallingToolState = null
    navigator.back()
  }, onCancel = {
    uninstallingToolState = null
  })

  CompositionLocalProvider(
    localOnInputEventDelay provides 400L,
  ) {
    BooleanPreference(
      text = i18n.tr("Install updates automatically"),
      value = settings.installUpdatesAutomatically,
      onChange = InstalledAutoUpdateHandler(model),
    )

    // An empty list of update targets hides the whole update-to field.
    if (settings.updateToOptions.isNotEmpty()) {
      Field(
        label = { InstalledUpdateToLabel(i18n)(this) }
      ) {
        InstalledUpdateOptionsGroup(settings, model)(this)
      }
    }

    // The version name and the toggle value both come from the view state rather than from the
    // tool entry.
    BooleanPreference(
      text = i18n.tr("Keep using {{version}}", "version" to settings.keepUsingVersionName),
      description = i18n.tr("Ignore updates after the current version"),
      value = settings.keepUsingVersionToggle,
      onChange = InstalledKeepUsingVersionHandler(model),
    )
  }
}
