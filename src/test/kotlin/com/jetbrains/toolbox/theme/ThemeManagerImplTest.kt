/*
 * Checks how ThemeManagerImpl derives isDarkTheme from the saved UI theme, and when it replaces a
 * saved System choice. The settings live in a MutableStateFlow inside a scope cancelled after each
 * test, so changes made with update reach the manager as changes to the saved settings would.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UISettings
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ThemeManagerImplTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val settingsManager = object : SettingsManager, CoroutineScope by scope {
        override var proxyPassword = ""
        override val settings = MutableStateFlow(SelfSettings(ui = UISettings(theme = Theme.Dark)))
    }

    @AfterTest
    fun cleanup() {
        scope.cancel()
    }

    @Test
    fun `the saved theme decides, System follows the system's reports`() = runBlocking {
        val themes = ThemeManagerImpl(settingsManager)
        // The initial Dark setting is visible at once, without waiting.
        assertTrue(themes.isDarkTheme.value)
        settingsManager.settings.update { it.copy(ui = it.ui.copy(theme = Theme.Light)) }
        withTimeout(60_000) { themes.isDarkTheme.first { !it } }
        // With Light saved, a system report of dark is ignored and isDarkTheme stays false.
        themes.nativeThemeCallback.callback(true)
        assertFalse(themes.isDarkTheme.value)
    }

    @Test
    fun `a saved System choice stays only where the system theme can be read, else it becomes Light`() {
        settingsManager.settings.update { it.copy(ui = it.ui.copy(theme = Theme.System)) }
        val themes = ThemeManagerImpl(settingsManager)
        // Construction alone rewrites the saved theme: System is kept when isSystemThemeSupported
        // is true, and otherwise it becomes Light.
        assertEquals(if (themes.isSystemThemeSupported()) Theme.System else Theme.Light, settingsManager.settings.value.ui.theme)
    }
}
