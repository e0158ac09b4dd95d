package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.UninstallFeedback
import compose.SnackbarManagerImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a snackbar asking for uninstallation feedback, and opens the feedback URL when the primary action is chosen.
 */
internal fun UninstallFeedbackSnackbarHandler(
    snackbarManager: SnackbarManagerImpl,
    item: RemoteFeedItem,
    osIntegrationManager: OSIntegrationManagerImpl,
    uninstallFeedback: UninstallFeedback,
): suspend CoroutineScope.() -> Unit = {
    val info = snackbarManager.uninstallFeedback(item.name)
    if (snackbarManager.showSnackbar(info) == SnackbarResult.PrimaryAction) {
        // Only the primary action opens the feedback page; dismissal or any other result leaves
        // the URL unopened. The snackbar suspends this coroutine until the user responds, so the
        // URL opens after that choice.
        osIntegrationManager.openUrl(uninstallFeedback.url)
    }
}
