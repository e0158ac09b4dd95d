package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.i18n.I18nManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects [I18nManager.state] updates and passes each one to the application manager handler.
 */
internal fun ToolboxServicesI18nCollector(
    i18n: I18nManager,
    applicationManager: ApplicationManagerImpl,
): suspend CoroutineScope.() -> Unit = {
    i18n.state.collectLatest { it.scheduleSettingsRefresh(applicationManager) }
}
