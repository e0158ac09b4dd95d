package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.i18n.I18nManager

import compose.SnackbarManagerImpl

/**
 * Watches for auth events (login/logout) and either shows a message or a snackbar.
 */
class AuthEventWatcher(
    private val accountManager: AccountManagerImpl,
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val i18n: I18nManager,
    private val notifications: Notifications
) {
    /** Watch for auth events; never returns normally. */
    suspend fun watch() {
        // The collector is built once and handles every auth event in order; this call suspends
        // for as long as the flow keeps emitting.
        accountManager.authEvent.collect(
            AuthEventCollector(
                uiGlobalState,
                snackbarManager,
                i18n,
                notifications
            )
        )
    }
}
