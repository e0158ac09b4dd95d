/*
 * Renders the screen that the navigator currently points at, choosing a view for each `Screen`
 * subtype from the model state, the update info and the managers on `toolboxUi`. Each screen's
 * content is wrapped in a `SaveableStateProvider` keyed by the screen id, so saveable state inside
 * it survives navigating away and back. Screens that refer to a tool, service or what's-new entry
 * look it up first, and when nothing matches the slot calls `navigator.back()` instead of drawing
 * anything. The class is used like a composable function through `invoke`.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import compose.views.EndUserAgreement
import compose.views.KitchenSink
import compose.views.LeftoverIDEDirectories
import compose.views.LicenseAgreement
import compose.views.Main
import compose.views.ModalAction
import compose.views.Onboarding
import compose.views.ProposeEnterpriseConfig
import compose.views.ProposeInstall
import compose.views.ServiceOverview
import compose.views.WhatsNewInCurrentApp
import compose.views.WhatsNewInLatestApp
import compose.views.settings.Settings
import compose.views.settings.TestWhatsNew
import compose.views.tools.available.Overview
import compose.views.tools.available.WhatsNew as AvailableWhatsNew
import compose.views.tools.installed.InstalledToolMeta
import compose.views.tools.installed.OtherVersions
import compose.views.tools.installed.Settings as InstalledToolSettings
import compose.views.tools.installed.WhatsNew as InstalledWhatsNew
import navigation.Screen
import views.ThirdParty

/**
 * Keeps the state holder and the model and update `State`s that every screen branch reads; reading
 * `.value` on them inside `invoke` makes the slot recompose when they change.
 */
internal class ToolboxWindowContentSlot(
    private val toolboxUi: ToolboxUi,
    private val stateHolder: SaveableStateHolder,
    private val state: State<ModelJson>,
    private val updates: State<UpdateInfo>
) {

    @Composable
    operator fun invoke(it: PaddingValues) {
        // Subscribing here means any change to the navigator's current screen recomposes the slot
        // and picks a new branch.
        val current = toolboxUi.navigator.current.collectAsState()

        // Screens with the same id share one saved-state bucket, and a different id gets a fresh
        // one; the `when` must cover every `Screen` subtype.
        stateHolder.SaveableStateProvider(current.value.id) {
            when (val screen = current.value) {
                is Screen.Main -> {
                    // The flag chooses between the tool-list variant of `Main` and the model-only
                    // variant.
                    if (toolboxUi.settingsManager.settings.value.internal.useNewInstallLocation)
                        Main(state.value, toolboxUi.toolViewManager.toolsList(), updates.value)
                    else
                        Main(state.value, updates.value)
                }

                is Screen.Settings -> Settings(
                    updates = updates.value,
                    selectedTab = screen.observableSelectedTab,
                    highlightedField = screen.observableHighlightedField,
                    navigateBackOnLogin = screen.navigateBackOnLogin
                )
                is Screen.TestWhatsNew -> TestWhatsNew()
                is Screen.ThirdParty -> ThirdParty()
                is Screen.InstalledToolSettings ->
                    (if (screen.installedViaLink) state.value.auto
                    else state.value.local).firstOrNull {
                        // The list searched depends on `installedViaLink` (`auto` if true, else
                        // `local`), and a tool matches only when both application id and channel
                        // agree; with duplicates, the first wins.
                        it.feedItem.applicationType == screen.idAndChannel.applicationId
                                && it.channelId == screen.idAndChannel.channelId
                    }?.let {
                        // The view returns `Unit`, which is non-null, so the elvis `back()` runs
                        // only when no tool matched.
                        InstalledToolSettings(tool = it)
                    } ?: toolboxUi.navigator.back()

                is Screen.InstalledToolMeta -> InstalledToolMeta(
                    model = toolboxUi.toolViewManager.installedToolMeta(screen.channelId)
                )

                is Screen.AvailableTool -> {
                    // Remote tools are matched by application id alone, with no channel check; the
                    // first match is shown.
                    state.value.remote.find {
                        it.feedItem.applicationType == screen.applicationId
                    }?.let {
                        Overview(tool = it, selectedTab = screen.observableSelectedTab)
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.NewAvailableTool -> {
                    // The metadata comes straight from `toolViewManager` by `toolId`, so this
                    // branch has no lookup and never falls back to `back()`.
                    Overview(
                        toolMeta = toolboxUi.toolViewManager.availableToolMeta(screen.toolId),
                        selectedTab = screen.observableSelectedTab
                    )
                }

                is Screen.ToolVersions -> {
                    // Same lookup as `AvailableTool`: the first remote tool with this application
                    // id, or go back.
                    state.value.remote.find {
                        it.feedItem.applicationType == screen.applicationId
                    }?.let {
                        OtherVersions(tool = it)
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.NewToolVersions -> {
                    // The versions are carried by the screen itself, so nothing is looked up.
                    OtherVersions(toolVersions = screen.toolVersions)
                }

                is Screen.EndUserAgreement -> EndUserAgreement()
                is Screen.KitchenSink -> KitchenSink()
                is Screen.ServiceOverview -> {
                    // Services come from the `LocalServiceManager` composition local; an unknown
                    // `serviceId` sends the user back.
                    LocalServiceManager.current.serviceGenerators.find {
                        it.id == screen.serviceId
                    }?.let {
                        // `it.id` equals `screen.serviceId` here, because the lookup matched on
                        // it.
                        ServiceOverview(serviceId = it.id)
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.WhatsNewInInstalledTool -> {
                    // `isDetected` is checked before `installedViaLink`; for example, a screen
                    // with both flags true searches `manual`, and one with both false searches
                    // `local`.
                    val modelList = when {
                        screen.isDetected -> state.value.manual
                        screen.installedViaLink -> state.value.auto
                        else -> state.value.local
                    }
                    // `any` yields a Boolean, and `takeIf { it }` turns `false` into null so that
                    // the elvis branch navigates back when the tool is no longer in the chosen
                    // list.
                    screen.applicationIdAndChannel.let { (applicationId, channelId) ->
                        modelList.any { it.feedItem.applicationType == applicationId && it.channelId == channelId }
                    }.takeIf { it }?.let {
                        InstalledWhatsNew(
                            toolVersion = screen.toolVersion,
                            idAndChannel = screen.applicationIdAndChannel,
                            isDetected = screen.isDetected,
                            installedViaLink = screen.installedViaLink,
                        )
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.WhatsNewInAvailableTool -> {
                    // A version without what's-new content sends the user back; the non-null value
                    // itself is not passed on.
                    screen.toolVersion.whatsNew?.let { whatsNew ->
                        AvailableWhatsNew(
                            toolVersion = screen.toolVersion,
                            applicationId = screen.applicationId
                        )
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.NewWhatsNewInAvailableTool -> {
                    // Same check as the branch above, but the view gets an install handler built
                    // from `toolboxUi` instead of an application id.
                    screen.toolVersion.whatsNew?.let { whatsNew ->
                        AvailableWhatsNew(
                            toolVersion = screen.toolVersion,
                            install = ToolInstallHandler(toolboxUi)
                        )
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.WhatsNewInApp -> {
                    // The app's what's-new view opens only when the update info carries
                    // `whats_new`.
                    screen.updateInfo.whats_new?.let {
                        WhatsNewInLatestApp()
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.WhatsNewInCurrentApp -> {
                    // The non-null what's-new content of the current feed item is passed into the
                    // view.
                    screen.currentFeedItem.whatsNew?.let {
                        WhatsNewInCurrentApp(whatsNew = it)
                    } ?: toolboxUi.navigator.back()
                }

                is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories()
                is Screen.LicenseAgreement -> LicenseAgreement(toolAndItem = screen.toolAndItem)
                is Screen.ProposeInstall ->
                    ProposeInstall(feedItem = screen.feedItem)

                is Screen.ProposeEnterpriseConfig ->
                    ProposeEnterpriseConfig(machineConfig = screen.machineConfig)

                is Screen.ModalAction -> ModalAction(message = screen.message)
                is Screen.Onboarding -> Onboarding()
            }
        }
    }

}
