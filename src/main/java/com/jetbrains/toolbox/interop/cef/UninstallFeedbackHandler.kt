package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.UninstallFeedback
import compose.SnackbarManagerImpl
import kotlinx.coroutines.launch

/**
 * Shows uninstall feedback UX flow.
 */
internal fun UninstallFeedbackHandler(
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
) = { item: RemoteFeedItem, uninstallFeedback: UninstallFeedback ->
    uiGlobalState.launch(block = UninstallFeedbackSnackbarHandler(snackbarManager, item, osIntegrationManager, uninstallFeedback))
    Unit
}
