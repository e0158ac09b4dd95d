/*
 * Renders clickable "What's new" links: two overloads for an installed tool and one for an
 * available application update. Each link reads the navigator, translator and statistics manager
 * from composition locals and picks a translated label. On click, it logs a whatsNew usage counter
 * event and then navigates to a release-notes screen. The tool variants target the pending update
 * unless there is none or ignoreAvailableUpdate is set, and then they fall back to the installed
 * version.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import navigation.LocalNavigator
import navigation.Screen

/**
 * Works on the data model entry; the label, the logged tool and the navigation target all use the
 * same choice of update or current feed item, so they name the same version.
 */
@Composable
fun WhatsNewInToolLink(
    tool: ApplicationManagerModelLocalEntryModel,
    sourceForFUS: FusEnums.UISource,
    ignoreAvailableUpdate: Boolean = false,
    distinguishBuilds: Boolean = false,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    val currentVersion: ApplicationManagerModelRemoteFeedItem = tool.feedItem
    // newVersion is null when there is no default update or when ignoreAvailableUpdate is true,
    // which gives the plain "What's new" label and routes the click to the installed feed item.
    val newVersion: ApplicationManagerModelRemoteFeedItem? = tool.defaultUpdate?.takeIf { !ignoreAvailableUpdate }?.let { ApplicationManagerModelRemoteFeedItem.fromFeedItem(it) }
    val linkText: String = when {
        newVersion == null -> i18n.tr("What's new")
        // The build label appears only when the versions match and distinguishBuilds is set; for
        // example, installed 1.2 with update 1.2 shows the update's build, while with
        // distinguishBuilds false the same case reads "What's new in 1.2".
        currentVersion.version == newVersion.version && distinguishBuilds -> {
            i18n.tr("What's new in build {{build}}", "build" to newVersion.build.value)
        }
        else -> i18n.tr("What's new in {{version}}", "version" to newVersion.version)
    }
    Link(
        text = linkText,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                source = sourceForFUS
                withTool(newVersion ?: currentVersion)
            }
            navigator.navigate(
                Screen.WhatsNewInInstalledTool(
                    newVersion ?: currentVersion,
                    ApplicationIdAndChannel(
                        applicationId = tool.feedItem.applicationType,
                        channelId = tool.channelId,
                    ),
                    tool.isDetected,
                    tool.settings?.installedViaLink == true,
                )
            )
        }
    )
}

/**
 * Works on the view state; here the installed version is a plain string compared with the update's
 * versionName.
 */
@Composable
fun WhatsNewInToolLink(
    tool: InstalledToolViewState,
    sourceForFUS: FusEnums.UISource,
    ignoreAvailableUpdate: Boolean = false,
    distinguishBuilds: Boolean = false,
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current

    val currentVersion = tool.version
    val newVersion = tool.updateItem?.takeIf { !ignoreAvailableUpdate }
    val linkText = when {
        newVersion == null -> i18n.tr("What's new")
        currentVersion == newVersion.distributionId.versionName && distinguishBuilds -> {
            i18n.tr("What's new in build {{build}}", "build" to newVersion.distributionId.buildNumber.value)
        }
        else -> i18n.tr("What's new in {{version}}", "version" to newVersion.distributionId.versionName)
    }
    // With no update, the target DistributionId is built from the tool's own id, version and
    // build, and the release notes come from tool.whatsNew instead of the update.
    Link(
        text = linkText,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, WhatsNewInToolLinkAction(sourceForFUS, tool, newVersion))
            // The notes of the version the link names, on the screen that shows a version's notes.
            val target = newVersion?.distributionId ?: DistributionId(tool.toolId, tool.version, tool.build)
            navigator.navigate(Screen.NewWhatsNewInAvailableTool(ToolVersionViewState(tool.toolId, tool.name, target.versionName, null, target.buildNumber,
                target, false, newVersion == null, newVersion?.whatsNew ?: tool.whatsNew, null, ToolInstallFooterViewState(tool.name, target.versionName, newVersion == null, null, target, false))))
        }
    )
}

@Composable
fun WhatsNewInAppLink(availableUpdate: UpdateInfo) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The label always names the update's version, and the logged source is fixed to
    // TOOLBOX_SETTINGS rather than passed in.
    Link(
        text = i18n.tr("What's new in {{version}}", "version" to availableUpdate.version),
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                withSelf(availableUpdate.version)
                source = FusEnums.UISource.TOOLBOX_SETTINGS
            }
            navigator.navigate(Screen.WhatsNewInApp(availableUpdate))
        }
    )
}
