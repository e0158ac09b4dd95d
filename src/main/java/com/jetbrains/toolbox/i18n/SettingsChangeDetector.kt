/*
 * True when the localize-tools flag or the UI language differs between the two settings.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.SelfSettings

internal suspend fun settingsChanged(
    old: SelfSettings,
    settings: SelfSettings,
): Boolean = old.tools.localizeTools != settings.tools.localizeTools || old.ui.language != settings.ui.language
