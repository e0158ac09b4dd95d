/*
 * Replaces the manager's shared state with what setupLanguage builds from the settings' language.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.SelfSettings

private class LanguageSettingsUpdate(private val manager: I18nManager) {

    suspend operator fun invoke(settings: SelfSettings) {
        manager._state.value = I18nManager.setupLanguage(settings.ui.language)
    }
}
