/*
 * Groups fixed value sets, such as accounts, settings fields, UI actions, sources, tabs and uptime
 * buckets, together with the text each constant renders as. Most enums override toString to call
 * the file-private toSpaceCase helper, so a constant's text follows from its name, and renaming a
 * constant changes that text. State.of and Uptime.of derive a constant from a Boolean or a
 * Duration.
 */
package com.jetbrains.toolbox.fus

import java.time.Duration

object FusEnums {

    /**
     * Account has no toString override, so its constants render as their declared names, e.g.
     * "JBA" or "Space".
     */
    enum class Account { JBA, TBE, Space }

    enum class LoginMethod { URL, TOKEN; override fun toString() = toSpaceCase()}

    /**
     * toSpaceCase also lowercases mixed-case names, so "LibSecret" renders as "libsecret".
     */
    enum class KeychainBackend { KWallet, LibSecret, Fallback; override fun toString() = toSpaceCase() }

    enum class State {
        ENABLED, DISABLED;

        companion object {
            /**
             * Lets a boolean setting render as "enabled" or "disabled".
             */
            fun of(b: Boolean) = if (b) ENABLED else DISABLED
        }

        override fun toString() = toSpaceCase()
    }

    enum class ToolboxSettingsField {
        AUTOUPDATE_TOOLBOX,
        AUTOUPDATE_ALL_TOOLS,
        GLOBAL_HOTKEY,
        ROLLBACK,
        AUTORUN,
        SHELL_SCRIPTS,
        CUSTOM_LOCATION;

        override fun toString() = toSpaceCase()
    }

    enum class ToolSettingsField {
        CUSTOM_SETTINGS_DIRECTORIES,
        RENAME_USAGES,
        EAP_ENABLED;

        override fun toString() = toSpaceCase()
    }

    enum class Uptime {
        LESS_THAN_MINUTE,
        LESS_THAN_TEN_MINUTES,
        LESS_THAN_SIX_HOURS,
        LESS_THAN_DAY,
        LESS_THAN_WEEK,
        MORE_THAN_WEEK;

        override fun toString() = toSpaceCase()

        companion object {
            // Each unit is truncated to a whole number, and the checks run in order so the first
            // match wins. For example, 45 s is 0 minutes, giving LESS_THAN_MINUTE; 5 h 59 min is 5
            // hours, giving LESS_THAN_SIX_HOURS; 6 days 23 h is 6 days, giving LESS_THAN_WEEK.
            fun of(d: Duration) = when {
                d.toMinutes() == 0L -> LESS_THAN_MINUTE
                d.toMinutes() < 10L -> LESS_THAN_TEN_MINUTES
                d.toHours() < 6L -> LESS_THAN_SIX_HOURS
                d.toDays() == 0L -> LESS_THAN_DAY
                d.toDays() < 7L -> LESS_THAN_WEEK
                else -> MORE_THAN_WEEK
            }
        }
    }

    enum class UIAction {
        ACTION,
        ADD,
        CANCEL,
        CHANGE_LANGUAGE,
        CLOSE,
        DELETE,
        EXPAND_SECTION,
        INSTALL,
        INSTALL_ONE_MORE_INSTANCE,
        LAUNCH,
        LOG,
        LOGIN,
        LOGOUT,
        OK,
        OPEN,
        REGISTER,
        REMOVE,
        REORDER,
        RESTART,
        SEARCH,
        SEARCH_ACTIVATION,
        SHOW,
        SKIP,
        SWITCH,
        TROUBLESHOOT,
        UNINSTALL,
        UPDATE,
        UPDATE_ALL;

        override fun toString() = toSpaceCase()
    }

    enum class UIGenerator { MOUSE, KEYBOARD, HOTKEY, USER_INPUT, WINDOW_ACTIVATION; override fun toString() = toSpaceCase() }

    enum class UISource {
        TOOL_TAB,
        TOOL_SETTINGS,
        TOOLBOX_SETTINGS,
        HEADER,
        TOOL_OVERVIEW,
        TOOL_VERSIONS,
        OTHER_VERSIONS,
        SERVICE_TAB,
        SERVICE_OVERVIEW;

        override fun toString() = toSpaceCase()
    }

    enum class UITab { OVERVIEW, VERSIONS, SETTINGS, ABOUT; override fun toString() = toSpaceCase() }

    enum class UISelectedItem {
        ROLLBACK,
        INSTALL_SKIPPED,
        SETTINGS,
        UNINSTALL,
        SHOW,
        UPDATE,
        SKIP_UPDATE,
        DOWNGRADE,
        CONFIGURE_RESHARPER,
        OTHER_VERSIONS,
        REMOVE,
        WHATS_NEW;

        /**
         * toSpaceCase alone would give "whats new", so this constant's text is written out with
         * the apostrophe.
         */
        override fun toString() = if (this == WHATS_NEW) "what's new" else this.toSpaceCase()
    }

    enum class NotificationType {
        CLOSE_IDES_PROMPT,
        COMPATIBILITY_ISSUES_NOTIFICATION,
        EDIT_PROXY_SETTINGS_PROMPT,
        PROGRESS_ERROR_PROMPT,
        UNINSTALL_CONFIRMATION,
        UNINSTALL_FEEDBACK_PROMPT,
        UNTRUSTED_CERTIFICATE_PROMPT;

        override fun toString() = toSpaceCase()
    }

    enum class ToolType { INSTALLED, MANUALLY_INSTALLED, CHILD_INSTALLED; override fun toString() = toSpaceCase() }

    enum class SelfSettingsSection { CONFIGURATION, TOOLS, PROXY, INTERNAL; override fun toString() = toSpaceCase() }

}

/**
 * Turns the constant name into lowercase words, so UPDATE_ALL becomes "update all". Kotlin's
 * lowercase() does not depend on the locale.
 */
private fun <T : Enum<T>> Enum<T>.toSpaceCase() = name.replace('_', ' ').lowercase()
