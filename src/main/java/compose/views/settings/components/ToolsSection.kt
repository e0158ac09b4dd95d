/*
 * Renders the Tools part of settings as a collapsible section whose rows read and write the shared
 * settings flow and show figures from the disk usage flow. Both flows are collected as Compose
 * state, so any new emission recomposes the section. Each toggle writes back by copying the
 * current settings inside settingsManager.settings.update, which leaves unrelated fields intact.
 * Dialog and progress flags for removing previous versions live in remembered state inside the
 * section content and are handed to separate handler objects. Platform checks add a Dock row on
 * macOS and a file association row on Windows, and the disk rows appear only when there is
 * something to show.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsShellScriptsManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.Dialog
import compose.components.decorations.FadeInOut
import compose.components.decorations.DefaultVerticalExpandTransition
import compose.components.decorations.DefaultVerticalShrinkTransition
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.FormFields
import compose.components.form.PathInput
import compose.components.form.formField
import kotlinx.coroutines.flow.update
import navigation.LocalNavigator
import navigation.Screen
import unnamed.APP_HORIZONTAL_PADDING

/**
 * Takes its managers, navigator and translator from composition locals rather than parameters, so
 * they come from whatever providers sit above it. The onClick and expanded values go straight to
 * CollapsibleSection, which leaves the caller in charge of the expanded state.
 */
@Composable
fun ToolsSection(onClick: () -> Unit, modifier: Modifier = Modifier, expanded: Boolean = false) {
    val osShellScriptsManager = LocalOsShellScriptsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val diskSpaceProvider = LocalDiskUsage.current
    val i18n = LocalI18n.current

    // Delegated with by, so a read inside a lambda sees the state's value at call time, and reads
    // inside derivedStateOf are tracked and rerun the size formatting.
    val diskUsageData by diskSpaceProvider.diskUsage.collectAsState()
    val diskUsageSettings by settingsManager.settings.collectAsState()
    // Directories whose directoryInfo is null count as 0 bytes, so an empty list or all-null
    // entries yield zero.
    val humanizedApplicationsDiskUsage by remember { derivedStateOf {
        humanFileSize(
            diskUsageData.leftoverIDEDirectoryInfo.sumOf { it.directoryInfo?.size ?: 0L },
            1
        )
    } }
    // Kept as a State object rather than delegated and passed whole to DownloadCacheField below;
    // remember has no keys, so updates depend only on derivedStateOf tracking diskUsageData.
    val humanizedDownloadCacheDiskusage = remember { derivedStateOf {
        humanFileSize(diskUsageData.downloadCacheBytes, 1)
    } }

    CollapsibleSection(
        i18n.tr("Tools"),
        expanded,
        onClick = onClick,
        modifier = modifier
    ) {
        val applicationManager = LocalApplicationManager.current
        // Both flags are remembered inside the section content and start as false again if that
        // content leaves composition. removeDialogState decides whether the confirm Dialog is
        // composed, and removingState decides whether the removing loader fades in.
        val removeDialogState = remember { mutableStateOf(false) }
        val removingState = remember { mutableStateOf(false) }
        BooleanPreference(
            text = i18n.tr("Update all tools automatically"),
            value = diskUsageSettings.tools.updateAllAutomatically,
            onChange = UpdateAllAutomaticallyListener(settingsManager),
        )
        val installLocation = diskUsageSettings.install_location
        val defaultInstallLocation = StandardPaths.appLocalDataLocation
        PathInput(
            // Falls back to the default location when no install location is set
            path = installLocation?.ifEmpty { defaultInstallLocation } ?: defaultInstallLocation,
            onChange = { InstallLocationChangeHandler(applicationManager)(it) },
            label = i18n.tr("Change…"),
            title = i18n.tr("Tools install location"),
            defaultPath = defaultInstallLocation
        )
        // Any channelHistory above 1 shows as on, and toggling writes exactly 2 or 1. For example,
        // a stored 5 reads as on, but switching it off and on again leaves 2, not 5.
        BooleanPreference(
            text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
            value = diskUsageSettings.channelHistory > 1,
            onChange = { keep -> settingsManager.settings.update { it.copy(channelHistory = if (keep) 2 else 1) } },
            description = {
                Column {
                    Text(
                        i18n.tr("%s for storing previous tools' versions").format(humanFileSize(diskUsageData.oldBuildsBytes, 1))
                    )
                    // ShowDialogAction, RemoveConfirmHandler and DialogDismissHandler share this
                    // one MutableState with the if below.
                    TextButton(onClick = ShowDialogAction(removeDialogState)) {
                        Text(i18n.tr("Remove Previous Versions"))
                    }
                    FadeInOut(removingState.value) { RemovingLoader(i18n) }
                    // The Dialog is in composition only while the flag is true; once the flag
                    // drops to false, it goes away on the next recomposition.
                    if (removeDialogState.value) Dialog(
                        text = i18n.tr("Remove the previous versions of all tools?"),
                        primaryButton = i18n.tr("Remove"),
                        onPrimaryAction = RemoveConfirmHandler(applicationManager, removeDialogState, removingState),
                        dismissButton = i18n.tr("Cancel"),
                        onDismissAction = DialogDismissHandler(removeDialogState),
                    )
                }
            }
        )

        // The OS check runs at composition, so on other systems the Dock row is never composed and
        // its setting stays as stored.
        if (OS.isMac) {
            BooleanPreference(
                text = i18n.tr("Reload Dock after update"),
                value = diskUsageSettings.tools.restartDockWhenUpdated,
                onChange = { v -> settingsManager.settings.update { it.copy(tools = it.tools.copy(restartDockWhenUpdated = v)) } },
                description = i18n.tr("If there are pinned tools in Dock, reload Dock after update to refresh them"),
            )
        }

        // Likewise, the file association row is composed only on Windows.
        if (OS.isWindows) {
            BooleanPreference(
                text = i18n.tr("Create file associations"),
                value = diskUsageSettings.tools.createFileAssociations,
                onChange = { v -> settingsManager.settings.update { it.copy(tools = it.tools.copy(createFileAssociations = v)) } },
            )
        }
        // Tagged with FormFields.ShellScripts through formField, this column holds the shell
        // script toggle and its path, and also the leftover directory and download cache rows.
        Column(modifier = Modifier.formField(FormFields.ShellScripts)) {
            BooleanPreference(
                text = i18n.tr("Generate shell scripts"),
                value = diskUsageSettings.shellScripts.enabled,
                onChange = { v ->
                    settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(enabled = v)) }
                    // Scripts in the default location are put on the PATH (the shell profile) when turned on.
                    if (v && diskUsageSettings.shellScripts.location.isNullOrEmpty()) osShellScriptsManager.addDefaultPath()
                },
            )
            // The path input shows only while scripts are enabled; when the animation ends,
            // CollapsibleEnsureVisible runs with the section's scope taken from
            // this@CollapsibleSection.
            FadeInOut(
                visible = diskUsageSettings.shellScripts.enabled,
                enter = DefaultVerticalExpandTransition,
                exit = DefaultVerticalShrinkTransition,
                onAnimationEnd = CollapsibleEnsureVisible(this@CollapsibleSection),
            ) {
                // Here only a null location falls back to the manager's default path, whereas the
                // install location above also replaces an empty string. The addDefaultPath check
                // in the toggle treats null and empty alike.
                PathInput(
                    path = diskUsageSettings.shellScripts.location ?: osShellScriptsManager.defaultPath.path,
                    onChange = { v -> settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(location = v)) } },
                    label = i18n.tr("Change…"),
                    title = i18n.tr("Shell scripts location")
                )
            }
            // Read once outside the animated blocks, so the same direction can be provided again
            // inside both FadeInOut calls below.
            val layoutDirection = LocalLayoutDirection.current
            FadeInOut(
                visible = diskUsageData.leftoverIDEDirectoryInfo.isNotEmpty()
            ) {
                // Keeps the surrounding layout direction inside the animated content
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = APP_HORIZONTAL_PADDING),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the derived total; for example, two entries of 1000 bytes and one
                        // without directoryInfo sum to 2000 bytes before formatting.
                        Text(
                            i18n.tr("Leftover IDE directories take %s of disk space").format(humanizedApplicationsDiskUsage)
                        )
                        // Logs the counter first, with OPEN as the action and MOUSE as the
                        // generator, then calls navigate with a new LeftoverIDEDirectories screen
                        // on every click.
                        TextButton(onClick = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                action = FusEnums.UIAction.OPEN
                                generator = FusEnums.UIGenerator.MOUSE
                            }
                            navigator.navigate(Screen.LeftoverIDEDirectories())
                        }) {
                            Text(i18n.tr("Review"))
                        }
                    }
                }
            }

            // Snapshotted once per recomposition; the row is shown only for a strictly positive
            // byte count, so an empty cache hides the clear action.
            val downloadCache = diskUsageData.downloadCacheBytes

            // DownloadCacheField receives the layoutDirection read earlier and the State holder
            // for the formatted cache size, and the function it returns is called with this
            // FadeInOut content scope.
            FadeInOut(
                visible = downloadCache > 0
            ) {
                // The fuller form of this row: size, clear action with its removing notice, and help.
                DownloadCacheField(layoutDirection, i18n, diskSpaceProvider, humanizedDownloadCacheDiskusage)(this)
            }
        }
    }
}
