/*
 * Shows confirmation dialogs before uninstalling or removing a tool, in two variants. Each shows
 * nothing when its info argument is null. Otherwise, confirming starts the uninstall in a
 * coroutine on the manager, logs an OK statistics event and calls onConfirm. Cancelling logs
 * CANCEL and calls onCancel. The second variant also polls the tool manager and, while
 * uninstalling is blocked, shows the reason instead of the prompt and disables the dialog.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalToolManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.tool.UninstallResult

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * The info.remove flag chooses the remove or uninstall wording for the title, the message and the
 * primary button, all passed through i18n.
 */
@Composable
fun UninstallToolDialog(
  uninstallInfo: ToolUninstallInfo? = null,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
) {
  val applicationManager = LocalApplicationManager.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  // The composition locals are read before this early return, so with null info the dialog is
  // simply not composed.
  val info = uninstallInfo ?: return
  // The uninstall is launched without waiting for it, so onConfirm runs at once and the caller can
  // close the dialog while the uninstall goes on.
  Dialog(
    title = i18n.tr(if (info.remove) "Confirm Removal" else "Confirm Uninstall"),
    text = if (info.remove) {
      i18n.tr("Are you sure you want to remove {{appName}}?", "appName" to info.name)
    } else {
      i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to info.name)
    },
    primaryButton = if (info.remove) i18n.tr("Remove") else i18n.tr("Uninstall"),
    dismissButton = i18n.tr("Cancel"),
    onPrimaryAction = {
      applicationManager.launch { uninstallApplicationTool(applicationManager, info) }
      statisticsManager.logger.log(
        Fus.Counters.UI.notifications,
        FusEnums.UIAction.OK,
        info.eventGenerator,
        FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
      )
      onConfirm()
    },
    onDismissAction = {
      statisticsManager.logger.log(
        Fus.Counters.UI.notifications,
        FusEnums.UIAction.CANCEL,
        info.eventGenerator,
        FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
      )
      onCancel()
    },
  )
}

@Composable
fun NewUninstallToolDialog(
  newToolUninstallInfo: NewToolUninstallInfo? = null,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
) {
  val statisticsManager = LocalStatisticsManager.current
  val toolManager = LocalToolManager.current
  val i18n = LocalI18n.current
  val uninstallInfo = newToolUninstallInfo ?: return
  // A null value means uninstalling is allowed right now. remember keeps the value across
  // recompositions, so each poll result survives until the next one.
  var blockReason: String? by remember { mutableStateOf<String?>(null) }
  // Re-check every few seconds whether the tool can be uninstalled right now.
  LaunchedEffect(Unit) {
    // Keyed on Unit, the loop starts once and runs until the dialog leaves composition. Leaving
    // cancels the effect at its delay.
    while (true) {
      Logger.debug("Refereshing running apps")
      when (val result = toolManager.canUninstall(uninstallInfo.toolInstance)) {
        is UninstallResult.Blocked -> {
          // A Blocked result carries its own text, which is shown as it is, without translation.
          blockReason = result.by
        }

        UninstallResult.Running -> {
          blockReason = i18n.tr(
            "{{appName}} is still running.",
            "appName" to uninstallInfo.toolInstance.channel.displayName,
          )
        }

        else -> {
          // Any other result clears the reason and enables the dialog again.
          blockReason = null
        }
      }
      // The first check runs as soon as the effect starts, and each later check waits 3000 ms.
      delay(3000)
    }
  }

  // While a reason is set, it replaces the question and enabled is false. For example, if a poll
  // returns Running, the dialog reads "<name> is still running." with its actions disabled until a
  // later poll clears the reason.
  Dialog(
    title = i18n.tr("Confirm Uninstall"),
    text = blockReason
      ?: i18n.tr(
        "Are you sure you want to uninstall {{appName}}?",
        "appName" to uninstallInfo.toolInstance.channel.displayName,
      ),
    enabled = blockReason == null,
    primaryButton = i18n.tr("Uninstall"),
    dismissButton = i18n.tr("Cancel"),
    onPrimaryAction = {
      toolManager.launch { uninstallNewTool(toolManager, uninstallInfo) }
      statisticsManager.logger.log(
        Fus.Counters.UI.notifications,
        FusEnums.UIAction.OK,
        uninstallInfo.eventGenerator,
        FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
      )
      onConfirm()
    },
    onDismissAction = {
      statisticsManager.logger.log(
        Fus.Counters.UI.notifications,
        FusEnums.UIAction.CANCEL,
        uninstallInfo.eventGenerator,
        FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
      )
      onCancel()
    },
  )
}
