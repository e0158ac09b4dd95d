package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.CertificateTrustRequest
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums.NotificationType
import name.kropp.kotlinx.gettext.I18n

/**
 * Builds the content for every snackbar the app shows; only showSnackbar and i18n need
 * implementing, and each factory reads i18n when called, so text follows the language current at
 * that moment.
 */
interface SnackbarManager {
    /**
     * Show a snackbar with the given info and await the result of showing it
     * @param snackbarInfo the info to show in the snackbar
     * @return the result of the snackbar once it was closed
     */
    suspend fun showSnackbar(snackbarInfo: SnackbarInfo): SnackbarResult?
    val i18n: I18n

    /**
     * The snackbar content to remind user close the open IDE instances before changing install location
     */
    fun closeIDEs(): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Proceed with Changing Install Location"),
        content = i18n.tr("You need to close the open IDEs before you can change the installation location."),
        primaryActionText = i18n.tr("I've closed IDEs and want to proceed"),
        secondaryActionText = i18n.tr("Cancel"),
        fusNotificationType = NotificationType.CLOSE_IDES_PROMPT,
        usedLocationId = "close ides",
    )

    /**
     * Create a generic, text-only, in-app notification (Snackbar) with the given [message].
     *
     * @param message The message for the in-app notification.
     * @return A `SnackbarInfo` with the provided message.
     */
    fun inAppNotification(message: String): SnackbarInfo = SnackbarInfo(
        title = "",
        content = message,
        automaticDismissDelay = InAppNotificationDuration.Short,
        usedLocationId = message + " (in-app)",
    )

    /**
     * The snackbar content prompting the user to edit proxy information after the authentication with it failed
     */
    fun editProxySettings(proxyUrl: String): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Edit Proxy Settings"),
        content = i18n.tr("The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.",
            "proxyAddress" to proxyUrl,
            "appName" to "Toolbox App"),
        primaryActionText = i18n.tr("Disable proxy"),
        secondaryActionText = i18n.tr("Change settings…"),
        fusNotificationType = NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
        closeOnActionInvoked = true,
        usedLocationId = "edit proxy $proxyUrl settings"
    )

    /**
     * @param version the new version of Toolbox that cannot be installed
     * @param compatibilityIssues the list of compatibility issues found for the update
     */
    fun incompatibleUpdate(version: String, compatibilityIssues: List<String>): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Update Error"),
        content = i18n.tr("{{appName}} {{versionNumber}} is available, but incompatible:\n{{issueList}}",
            "appName" to "Toolbox App",
            "versionNumber" to version,
            "issueList" to compatibilityIssues.joinToString(separator = "\n")),
        primaryActionText = i18n.tr("OK"),
        fusNotificationType = NotificationType.COMPATIBILITY_ISSUES_NOTIFICATION,
        usedLocationId = "incompatible update error"
    )

    /**
     * @param toolName the name of the tool whose log files were not found
     */
    fun toolLogsNotFound(toolName: String): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Log Files Not Found"),
        content = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
        primaryActionText = i18n.tr("OK"),
        automaticDismissDelay = InAppNotificationDuration.Short,
        usedLocationId = "log files for $toolName not found"
    )

    /**
     * Snackbar which allows the user to provide feedback about the uninstallation of a tool
     *
     * @param toolName The name of the tool that is being uninstalled
     */
    fun uninstallFeedback(toolName: String): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("{{appName}} Is Uninstalling", "appName" to toolName),
        content = i18n.tr("Tell us about your experience to help improve {{appName}}", "appName" to toolName),
        primaryActionText = i18n.tr("Provide feedback…"),
        secondaryActionText = i18n.tr("No, thanks"),
        automaticDismissDelay = InAppNotificationDuration.Long,
        fusNotificationType = NotificationType.UNINSTALL_FEEDBACK_PROMPT,
        usedLocationId = "$toolName is uninstalling"
    )

    /**
     * The snackbar to ask user about a certificate that is not trusted
     * @param certInfo Info of the untrusted certificate
     */
    fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo =
        SnackbarInfo(
            title = i18n.tr("Untrusted Certificate"),
            content = i18n.tr("This certificate is not trusted. If you understand the risks, click Accept to trust and import this certificate.\n" +
                    "Issued to: {{subjectName}}\n" +
                    "Issued by: {{issuerName}}\n" +
                    "Valid until: {{date}}\n" +
                    "SHA256 Fingerprint: {{sha256Fingerprint}}",
                "subjectName" to certInfo.subject,
                "issuerName" to certInfo.issuer,
                "date" to certInfo.validTo,
                "sha256Fingerprint" to certInfo.sha256fingerprint),
            primaryActionText = i18n.tr("Accept"),
            secondaryActionText = i18n.tr("Reject"),
            fusNotificationType = NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
            usedLocationId = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
        )
    /**
     * The error text is shown as given, not passed through i18n.tr, so it must already be
     * user-readable; it is also embedded in usedLocationId, so each distinct message gets its own
     * id.
     */
    fun updateError(error: String): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Update Error"),
        content = error,
        primaryActionText = i18n.tr("Try again"),
        secondaryActionText = i18n.tr("Cancel"),
        fusNotificationType = NotificationType.PROGRESS_ERROR_PROMPT,
        automaticDismissDelay = InAppNotificationDuration.Long,
        usedLocationId = "'$error' update error"
    )

    /**
     * Has no fusNotificationType or automaticDismissDelay, so whatever SnackbarInfo defaults to
     * for those applies.
     */
    fun statisticsWasSent(): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Statistics"),
        content = i18n.tr("Statistics successfully submitted"),
        primaryActionText = i18n.tr("OK"),
        usedLocationId = "statistics was sent",
    )

    /**
     * Used when an update exists: the primary action offers the update and the snackbar stays
     * until the user acts, since the dismiss delay is Indefinite.
     */
    fun enterpriseMinimumSupportedVersion(organization: String, version: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Update Required"),
            content = i18n.tr("{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App", "organization" to organization, "version" to version),
            primaryActionText = i18n.tr("Update {{appName}}", "appName" to "Toolbox App"),
            secondaryActionText = i18n.tr("Cancel"),
            automaticDismissDelay = InAppNotificationDuration.Indefinite,
            usedLocationId = "minimum supported version for $organization is $version (update available)",
        )
    }

    /**
     * Same message as enterpriseMinimumSupportedVersion, but with only an OK action; the "(no
     * update available)" suffix keeps its usedLocationId distinct from the update case.
     */
    fun enterpriseMinimumSupportedVersionNoUpdate(organization: String, version: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Update Required"),
            content = i18n.tr("{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App", "organization" to organization, "version" to version),
            primaryActionText = i18n.tr("OK"),
            automaticDismissDelay = InAppNotificationDuration.Indefinite,
            usedLocationId = "minimum supported version for $organization is $version (no update available)",
        )
    }

    /**
     * Ids "test" and "test (text-only)" are fixed, so every call of one variant shares an id
     * whatever the body is.
     */
    fun test(body: String, textOnly: Boolean): SnackbarInfo {
        // The text-only variant sets an empty title and no actions, matching the shape used by
        // inAppNotification.
        return if (!textOnly) {
            SnackbarInfo(
                title = "Snackbar Title",
                content = body,
                primaryActionText = "OK",
                secondaryActionText = "Cancel",
                usedLocationId = "test",
            )
        } else {
            SnackbarInfo(
                title = "",
                content = body,
                usedLocationId = "test (text-only)",
            )
        }
    }
}
