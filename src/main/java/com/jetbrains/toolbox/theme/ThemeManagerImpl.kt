/*
 * Works out whether the UI should be dark from the user's theme setting and, when that setting is
 * System, from the dark state the OS last reported. Two paths update the result: the native
 * callback stores the OS state and re-evaluates, and a settings collector re-evaluates on every
 * settings change. During startup the class registers the platform listener and records whether
 * system theming is supported. If it is not supported, a stored System choice is rewritten to
 * Light.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.theme.linux.LinuxSystemThemeWrapper

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class ThemeManagerImpl(private val settingsManager: SettingsManager) : ThemeManager {
    private val _isDarkTheme: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Starts as false, so System reads as light until the platform listener reports a state.
     */
    private var systemIsDark: Boolean = false
    override val nativeThemeCallback: ThemeCallback = ThemeCallback {
        systemIsDark = it
        evaluateTheme(settingsManager.settings.value.ui.theme)
    }

    private val systemThemeSupported: Boolean

    override val isDarkTheme: StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    override fun isSystemThemeSupported(): Boolean {
        return systemThemeSupported
    }

    init {
        evaluateTheme(settingsManager.settings.value.ui.theme)

        // StateFlow emits its current value to a new collector first, so this evaluates once more
        // and then again on each settings change.
        settingsManager.launch {
            settingsManager.settings.collectLatest {
                evaluateTheme(it.ui.theme)
            }
        }

        // On Linux this is true only if the current color scheme could be read; a failed or
        // unknown read gives false.
        systemThemeSupported = when {
            OS.isWindows -> {
                NativeInteropWin32.INSTANCE.onThemeChange(nativeThemeCallback)
                true
            }
            OS.isMac -> {
                true
            }
            OS.isLinux -> {
                LinuxSystemThemeWrapper().setListenerAndTheme(nativeThemeCallback)
            }
            else -> {
                Logger.warn("Can't determine OS, so won't listen to system theme changes")
                false
            }
        }

        // For example, if the Linux read fails and the stored theme is System, it becomes Light;
        // Light, Dark, or any theme on a supported platform stays as it is.
        settingsManager.settings.update {
            val resetUiTheme = when {
                systemThemeSupported -> {
                    it.ui.theme
                }
                it.ui.theme == Theme.System -> {
                    Theme.Light
                }
                else -> {
                    it.ui.theme
                }
            }

            it.copy(
                ui = it.ui.copy(
                    theme = resetUiTheme
                )
            )
        }
    }

    /**
     * System maps to the last reported systemIsDark, which is false if nothing has reported yet.
     */
    private fun evaluateTheme(userSelectedTheme: Theme) {
        _isDarkTheme.value = when (userSelectedTheme) {
            Theme.Light -> false
            Theme.Dark -> true
            Theme.System -> systemIsDark
        }
    }
}
