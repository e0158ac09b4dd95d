/*
 * Renders a fixed-height install footer for a tool that cross-fades between an install button and
 * an install progress indicator. Both overloads use the same layout. The first reads live state
 * from the application manager in composition locals and matches a local entry by the selected
 * version's build. The second takes a prepared view state and an install callback keyed by
 * distribution id. The button shows only when no install is running and the build is not
 * installed, and progress shows whenever a progress value exists.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState

import compose.components.decorations.FastFadeInOut
import compose.views.tools.components.InstallProgress

import jewel.Button
import jewel.unit

@Composable
fun ToolInstallFooter(
    tool: ApplicationManagerModelRemoteEntryModel,
    version: ApplicationManagerModelRemoteFeedItem = tool.feedItem,
    displayVersion: Boolean = true,
    onInstallEvent: () -> Unit = {},
) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current

    val applicationManagerState by applicationManager.state.collectAsState()
    // Null when no local entry matches this tool and build, or when the match has no progress, so
    // installing another version of the same tool does not show progress here.
    val progress = applicationManagerState.matchLocalEntry(tool, version.build)?.progress
    // Keyed on progress and the installed build count, so the flag is recomputed when an install
    // finishes or the installed list changes size; any non-null progress makes it false.
    val alreadyInstalled by remember(progress, tool.installedBuilds.size) {
        mutableStateOf(progress == null && tool.installedBuilds.contains(version.build))
    }

    Box(
        modifier = Modifier.fillMaxWidth().height(3.5.unit),
        contentAlignment = Alignment.CenterStart
    ) {
        // Hidden both while installing and after install, so an installed tool leaves an empty row
        // that still holds its 3.5-unit height.
        FastFadeInOut(visible = progress == null && !alreadyInstalled) {
            val label = if (displayVersion) {
                i18n.tr("Install {{appName}}", "appName" to version.nameAndVersion)
            } else {
                i18n.tr("Install")
            }
            Button(
                label,
                onClick = ToolInstallClickAction(applicationManager, onInstallEvent, version),
                primary = true
            )
        }
        FastFadeInOut(visible = progress != null) {
            // The visibility flag does not narrow the type, so this check is what passes a
            // non-null progress.
            if (progress != null) InstallProgress(progress)
        }
    }
}

@Composable
fun ToolInstallFooter(
    installFooter: ToolInstallFooterViewState,
    install: (DistributionId) -> Unit,
) {
    val i18n = LocalI18n.current
    val progress = installFooter.progress
    // Same rule as the live-state overload, but installed status comes straight from the view
    // state.
    val alreadyInstalled by remember(progress, installFooter.installed) {
        mutableStateOf(progress == null && installFooter.installed)
    }

    Box(
        modifier = Modifier.fillMaxWidth().height(3.5.unit),
        contentAlignment = Alignment.CenterStart
    ) {
        FastFadeInOut(visible = progress == null && !alreadyInstalled) {
            val label = if (installFooter.displayVersion) {
                i18n.tr(
                    "Install {{appName}}",
                    "appName" to "${installFooter.toolName} ${installFooter.versionName}"
                )
            } else {
                i18n.tr("Install")
            }
            // Keeps the same click lambda across recompositions while install and installFooter
            // stay unchanged.
            val onClick = remember(install, installFooter) {
                { install(installFooter.distributionId) }
            }
            Button(label, onClick = onClick, primary = true)
        }
        FastFadeInOut(visible = progress != null) {
            if (progress != null) InstallProgress(progress)
        }
    }
}
