/*
 * Wraps reads and writes of Compose state holders in plain functions, and forwards the
 * authentication-warning composables and the what's-new check with their arguments unchanged. Each
 * state function works only on the holder its caller passes in, so the caller owns that state.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem

// Accessors for the delegated state used by the main window and the authentication warnings.

private fun getBrowseSpaceProjectsState(browseSpaceProjectsState: MutableState<String>): String {
    // Reading value during composition subscribes the calling composable to later changes of this
    // holder.
    return browseSpaceProjectsState.value
}

internal fun setBrowseSpaceProjectsState(browseSpaceProjectsState: MutableState<String>, value: String) {
    // Assigning value makes Compose recompose every composable that read this holder.
    browseSpaceProjectsState.value = value
}

/**
 * Takes a read-only State, so this file can read the enterprise connection flag but never set it.
 */
private fun isConnectedToEnterprise(isConnectedToEnterprise: State<Boolean>): Boolean {
    return isConnectedToEnterprise.value
}

/**
 * The JBA and enterprise expansion flags are separate holders, so opening one warning leaves the
 * other unchanged.
 */
private fun isJbaWarningExpanded(expandedState: MutableState<Boolean>): Boolean {
    return expandedState.value
}

internal fun setJbaWarningExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

private fun isEnterpriseWarningExpanded(expandedState: MutableState<Boolean>): Boolean {
    return expandedState.value
}

private fun setEnterpriseWarningExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

// Public entry points forwarding to the private composables and checks of this file.

@Composable
fun accessAuthenticationWarning(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    iconTint: Color,
    iconContentDescription: String,
    onClick: () -> Unit,
    tooltip: @Composable () -> Unit,
) {
    // Arguments are passed by position, so they must stay in the same order as the target's
    // parameters.
    AuthenticationWarning(
        expanded,
        onOpenRequest,
        onDismissRequest,
        iconTint,
        iconContentDescription,
        onClick,
        tooltip,
    )
}

@Composable
fun accessJbaAuthenticationWarning(iconTint: Color) {
    JbaAuthenticationWarning(iconTint)
}

@Composable
fun accessEnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color) {
    EnterpriseAuthenticationWarning(actualConfig, iconTint)
}

fun accessShouldShowWhatsNewIcon(
    selfUpdates: UpdateInfo,
    currentFeedItem: RemoteFeedItem,
    lastShownBuildNumber: String,
): Boolean {
    // The stored build number arrives as text and is wrapped in BuildNumber only here, before the
    // comparison.
    return shouldShowWhatsNewIcon(selfUpdates, currentFeedItem, BuildNumber(lastShownBuildNumber))
}
