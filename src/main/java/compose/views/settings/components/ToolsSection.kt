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
import compose.components.decorations.FadeInOut
import compose.components.decorations.DefaultVerticalExpandTransition
import compose.components.decorations.DefaultVerticalShrinkTransition
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.FormFields
import compose.components.form.PathInput
import compose.components.form.formField
import navigation.LocalNavigator

@Composable
fun ToolsSection(onClick: () -> Unit, modifier: Modifier = Modifier, expanded: Boolean = false) {
    val osShellScriptsManager = LocalOsShellScriptsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val diskSpaceProvider = LocalDiskUsage.current
    val i18n = LocalI18n.current

    val diskUsageData by diskSpaceProvider.diskUsage.collectAsState()
    val diskUsageSettings by settingsManager.settings.collectAsState()
    // derivedStateOf is created without remember, so a fresh instance is made on every
    // recomposition; it still recomputes from diskUsageData. Directories whose directoryInfo is
    // null count as 0 bytes, so an empty list or all-null entries yield zero.
    val humanizedApplicationsDiskUsage by derivedStateOf {
        humanFileSize(
            diskUsageData.leftoverIDEDirectoryInfo.sumOf { it.directoryInfo?.size ?: 0L },
            1
        )
    }
    // Formats downloadCacheBytes with one decimal place, the same precision used for the leftover
    // directory total.
    val humanizedDownloadCacheDiskusage by derivedStateOf {
        humanFileSize(diskUsageData.downloadCacheBytes, 1)
    }

    CollapsibleSection(
        i18n.tr("Tools"),
        expanded,
        onClick = onClick,
        modifier = modifier
    ) {
        val applicationManager = LocalApplicationManager.current
        BooleanPreference(
            title = i18n.tr("Update all tools automatically"),
            checked = diskUsageSettings.tools.updateAllAutomatically,
            onChange = { settingsManager.setUpdateAllAutomatically(it) },
        )
        val installLocation = diskUsageSettings.install_location
        val defaultInstallLocation = StandardPaths.appLocalDataLocation
        PathInput(
            // Falls back to the default location when no install location is set
            path = installLocation?.ifEmpty { defaultInstallLocation } ?: defaultInstallLocation,
            onChange = { applicationManager.changeInstallLocation(it) },
            label = i18n.tr("Change…"),
            title = i18n.tr("Tools install location"),
            defaultPath = defaultInstallLocation
        )
        BooleanPreference(
            title = i18n.tr("Keep previous versions of tools to enable instant rollback"),
            checked = diskUsageSettings.channelHistory > 1,
            onChange = { settingsManager.setKeepPreviousVersions(it) },
            content = {
                Column {
                    Text(
                        i18n.tr("%s for storing previous tools' versions").format(humanFileSize(diskUsageData.toolsDiskUsage, 1))
                    )
                    TextButton(onClick = { applicationManager.removePreviousToolsVersions() }) {
                        Text(i18n.tr("Remove Previous Versions"))
                    }
                }
            }
        )

        // The Dock reload option is offered only on macOS and file associations only on Windows;
        // on other platforms these rows are not composed at all.
        if (OS.isMac) {
            BooleanPreference(
                title = i18n.tr("Reload Dock after update"),
                checked = diskUsageSettings.tools.restartDockWhenUpdated,
                onChange = { settingsManager.setRestartDockWhenUpdated(it) },
                info = i18n.tr("If there are pinned tools in Dock, reload Dock after update to refresh them"),
            )
        }

        if (OS.isWindows) {
            BooleanPreference(
                title = i18n.tr("Create file associations"),
                checked = diskUsageSettings.tools.createFileAssociations,
                onChange = { settingsManager.setCreateFileAssociations(it) },
            )
        }
        // Tagging this column with FormFields.ShellScripts lets this group of rows be addressed as
        // one form field.
        Column(modifier = Modifier.formField(FormFields.ShellScripts)) {
            BooleanPreference(
                title = i18n.tr("Generate shell scripts"),
                checked = diskUsageSettings.shellScripts.enabled,
                onChange = { settingsManager.setShellScriptsEnabled(it) },
            )
            FadeInOut(
                isVisible = diskUsageSettings.shellScripts.enabled,
                enter = DefaultVerticalExpandTransition,
                exit = DefaultVerticalShrinkTransition,
                onTransitionEnd = { this@CollapsibleSection.bringIntoView() },
            ) {
                PathInput(
                    path = diskUsageSettings.shellScripts.location ?: osShellScriptsManager.defaultLocation,
                    onChange = { settingsManager.setShellScriptsLocation(it) },
                    label = i18n.tr("Change…"),
                    title = i18n.tr("Shell scripts location")
                )
            }
            // Read here, outside the animated content, so the value captured is the one from the
            // surrounding layout.
            val layoutDirection = LocalLayoutDirection.current
            // The leftover directories row appears only when at least one leftover directory is
            // known, even if their combined size is zero.
            FadeInOut(
                isVisible = diskUsageData.leftoverIDEDirectoryInfo.isNotEmpty()
            ) {
                // Keeps the surrounding layout direction inside the animated content
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            i18n.tr("Leftover IDE directories take %s of disk space").format(humanizedApplicationsDiskUsage)
                        )
                        // The statistics event is recorded before navigating to the leftover
                        // installations screen.
                        TextButton(onClick = {
                            statisticsManager.leftoverDirectoriesOpened()
                            navigator.navigateTo("leftoverinstallations")
                        }) {
                            Text(i18n.tr("Review"))
                        }
                    }
                }
            }

            // Snapshotted once per recomposition; the row is shown only for a strictly positive
            // byte count, so an empty cache hides the Clean action.
            val downloadCache = diskUsageData.downloadCacheBytes

            FadeInOut(
                isVisible = downloadCache > 0
            ) {
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            i18n.tr("Download cache takes %s of disk space").format(humanizedDownloadCacheDiskusage)
                        )
                        TextButton(onClick = { diskSpaceProvider.cleanDownloadCache() }) {
                            Text(i18n.tr("Clean"))
                        }
                    }
                }
            }
        }
    }
}
