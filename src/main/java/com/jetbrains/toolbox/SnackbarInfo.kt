/*
 * Describes one snackbar and adapts it to the snackbar host, which takes single strings rather
 * than separate fields. Each adapter property only re-exposes or joins the constructor values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.NotificationType

/**
 * What a snackbar shows: a title and content, up to two action labels, and how long it stays.
 * usedLocationId identifies it, so the same snackbar is not queued twice.
 */
data class SnackbarInfo(
    val title: String,
    val content: String,
    val primaryActionText: String? = null,
    val secondaryActionText: String? = null,
    val fusNotificationType: NotificationType? = null,
    val automaticDismissDelay: InAppNotificationDuration = InAppNotificationDuration.Indefinite,
    val closeOnActionInvoked: Boolean = false,
    val usedLocationId: String,
) {
    /**
     * Snackbars built with the same usedLocationId share an id, and that shared id is what
     * prevents double queueing.
     */
    val id: String get() = usedLocationId

    /** A snackbar that closes itself on its action; it is not shown again right after it closed. */
    val competing: Boolean get() = closeOnActionInvoked

    /** Title and content as the snackbar host takes them: "title|content", split again when drawn. */
    val legacyMessage: String get() = Strings(title, content).join()!!

    /** The action labels as "primary|secondary", or null when there is no action. */
    val legacyActionLabel: String? get() = Strings(primaryActionText, secondaryActionText).join()

    /**
     * Defaults to Indefinite, so a snackbar without an explicit delay stays until it is closed.
     */
    val duration: InAppNotificationDuration get() = automaticDismissDelay

    /**
     * Null when the snackbar has no statistics type.
     */
    val notificationType: NotificationType? get() = fusNotificationType
}
