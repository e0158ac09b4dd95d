/*
 * Turns `/internal/enable` and `/internal/disable` URIs into a change of the internal-mode flag in
 * settings, then logs it and shows a translated notice.
 */
package com.jetbrains.toolbox

import java.net.URI

import kotlinx.coroutines.flow.update

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
) : ProtocolHandler {

  override fun canHandle(uri: URI): Boolean =
      uri.host == "toolbox" && uri.path.startsWith("/internal/")

  override suspend fun handle(uri: URI) {
    // Other paths under `/internal/` pass `canHandle` but do nothing here.
    when (uri.path) {
      "/internal/enable" -> {
        // `update` applies this copy to the settings state flow as one atomic change.
        settingsManager.settings.update { it.copy(internal = it.internal.copy(enabled = true)) }
        Logger.info("Internal mode enabled")
        notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
        return
      }

      "/internal/disable" -> {
        settingsManager.settings.update { it.copy(internal = it.internal.copy(enabled = false)) }
        Logger.info("Internal mode disabled")
        notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
        return
      }
    }
  }
}
