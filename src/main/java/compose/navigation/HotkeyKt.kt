/*
 * Defines the application's shared hotkey constants, which key handlers can test with
 * Hotkey.matches. CONTROL_OR_META picks Meta on macOS and Control elsewhere, so most shortcuts
 * follow the platform's usual primary modifier. ChangeTab, ChangeTabBack and HideAvailableTools
 * use Control on every platform.
 */
@file:JvmName("HotkeyKt")

package compose.navigation

import com.jetbrains.toolbox.OS
import java.awt.event.KeyEvent

private val CONTROL_OR_META = if (OS.isMac) KeyEvent.VK_META else KeyEvent.VK_CONTROL

val NavigateBack = Hotkey(java.awt.event.KeyEvent.VK_ESCAPE)

/**
 * Tab switching is bound to Control even on macOS, and Shift reverses the direction.
 */
val ChangeTab = Hotkey(KeyEvent.VK_CONTROL, java.awt.event.KeyEvent.VK_TAB)
val ChangeTabBack = Hotkey(listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT), java.awt.event.KeyEvent.VK_TAB)

val ChangeTabToTools = Hotkey(CONTROL_OR_META, java.awt.event.KeyEvent.VK_1)
val ChangeTabToProjects = Hotkey(CONTROL_OR_META, java.awt.event.KeyEvent.VK_2)
val ChangeTabToServices = Hotkey(CONTROL_OR_META, KeyEvent.VK_3)

val UpdateAll = Hotkey(CONTROL_OR_META, KeyEvent.VK_U)
val UpdateToolbox = Hotkey(CONTROL_OR_META, KeyEvent.VK_T)

val UpdateSelectedTool = Hotkey(KeyEvent.VK_SPACE)

/**
 * Alt+Equals is attached as an alias, but Hotkey.matches tests only the hotkey's own key and
 * modifiers.
 */
val ProjectAddToFavorites = Hotkey(KeyEvent.VK_ALT, 521, listOf(Hotkey(KeyEvent.VK_ALT, KeyEvent.VK_EQUALS)))
/**
 * Uses Backspace on macOS and Delete elsewhere.
 */
val ProjectHide = Hotkey(KeyEvent.VK_ALT, if (OS.isMac) KeyEvent.VK_BACK_SPACE else KeyEvent.VK_DELETE)

val HideAvailableTools = Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_H)

val NavigateToSettings = Hotkey(CONTROL_OR_META, KeyEvent.VK_COMMA)

val NavigateToKitchenSink = Hotkey(CONTROL_OR_META, KeyEvent.VK_K)
val CheckForUpdates = Hotkey(CONTROL_OR_META, KeyEvent.VK_R)
val Search = Hotkey(CONTROL_OR_META, KeyEvent.VK_F)
val QuitApp = Hotkey(CONTROL_OR_META, KeyEvent.VK_Q)

/**
 * Matching is exact, so both the primary modifier and Shift must be held, with no other modifiers.
 */
val DragUp = Hotkey(listOf(CONTROL_OR_META, KeyEvent.VK_SHIFT), KeyEvent.VK_UP)
val DragDown = Hotkey(listOf(CONTROL_OR_META, KeyEvent.VK_SHIFT), KeyEvent.VK_DOWN)
