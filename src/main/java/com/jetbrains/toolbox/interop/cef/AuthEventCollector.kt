/*
 * Turns each login or logout event from the account flow into user feedback. Both cases log the
 * provider and account id. A login may raise the window and show a snackbar, a logout shows an
 * info message, and any other event is ignored.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.i18n.I18nManager

import compose.SnackbarManagerImpl

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

/**
 * Collects auth events.
 */
class AuthEventCollector(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val i18n: I18nManager,
    private val notifications: Notifications
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.LoggedIn -> {
                Logger.info("Successfully logged in to ${value.provider.displayName} / ${value.account.id}")

                // Logins to an enterprise account whose config is manual return early, with no
                // window and no snackbar. Every other login raises the window first. For example,
                // an enterprise account with manual set to false still shows the window.
                if (value.account !is ToolboxEnterpriseAccount || !value.config.manual) {
                    uiGlobalState.showWindow()
                } else {
                    return
                }

                // This is reached only after the window has just been shown.
                snackbarManager.showSnackbar(
                    snackbarManager.inAppNotification(
                        i18n.tr(
                            "Successfully logged in to {{account}}",
                            *arrayOf("account" to value.provider.displayName)
                        )
                    )
                )
            }
            is AuthEvent.LoggedOut -> {
                Logger.info("Logged out from ${value.provider.displayName} / ${value.account.id}")
                // A logout uses the notifications channel rather than the snackbar and never
                // raises the window.
                notifications.showInfoMessage(
                    i18n.tr(
                        "Successfully logged out from {{account}}",
                        *arrayOf("account" to value.provider.displayName)
                    )
                )
            }
            else -> Unit
        }
    }
}
