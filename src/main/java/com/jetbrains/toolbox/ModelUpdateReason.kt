/*
 * Enumerates the causes a model update can carry, such as feed, settings, login or install-link
 * changes.
 */
package com.jetbrains.toolbox

enum class ModelUpdateReason {
    LOCAL_FEED_UPDATED,
    REMOTE_FEED_UPDATED,
    CHANNEL_SETTINGS_UPDATED,
    WINDOW_SHOWN,
    USER_REQUEST,
    SCHEDULED_UPDATE,
    SETTINGS_CHANGED,
    LOGGED_IN,
    CONFIG_CHANGED,
    INSTALL_VIA_LINK;
}
