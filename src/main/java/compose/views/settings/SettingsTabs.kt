/*
 * Enumerates two settings tab values, Settings and About, in declaration order.
 */
package compose.views.settings

enum class SettingsTabs {
    Settings,
    About
}
