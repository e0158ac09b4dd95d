/*
 * Schedules an applications-list refresh on the application manager, tagged with the
 * settings-changed update reason.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import name.kropp.kotlinx.gettext.I18n

internal suspend fun I18n.scheduleSettingsRefresh(applicationManager: ApplicationManagerImpl) {
  applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
}
