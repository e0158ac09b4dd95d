/*
 * Registers one action under a hotkey and every alias of it, and can wrap content in a tooltip
 * naming that hotkey.
 */
package compose.jewel

import androidx.compose.runtime.Composable

import compose.navigation.Hotkey

import unnamed.DisposableShortcutSubscription

@Composable
fun HotkeyEffect(
    hotkey: Hotkey,
    action: () -> Unit
) = DisposableShortcutSubscription(hotkey) {
    addShortcut(hotkey, action = action)
    // Each alias gets the same action, so any alias triggers it.
    hotkey.aliases.forEach { alias ->
        addShortcut(alias, action = action)
    }
}

@Composable
fun BoxWithHotkey(
    hotkey: Hotkey,
    tooltip: String,
    action: () -> Unit,
    block: @Composable () -> Unit
) {
    HotkeyEffect(hotkey, action)
    TooltipArea(
        tooltip = { HotkeyTooltip(tooltip, hotkey) },
        content = { block() }
    )
}
