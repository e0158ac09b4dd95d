/*
 * Builds a navigator from the start screen, the UI's storage manager, a pending-state saver, a
 * tab-selection action and a callback run on each navigation. The callback refreshes the projects
 * model on return to Main while the Projects tab is selected. It then logs a CLOSE usage event,
 * with the navigation's generator, for the screen being left.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.launch
import navigation.NavigatorImpl
import navigation.Screen

/**
 * Implements Function0 so it can be passed wherever a no-argument NavigatorImpl factory is
 * expected, and each invoke builds a new NavigatorImpl.
 */
internal class NavigatorFactory(
    private val toolboxUi: ToolboxUi,
    private val startScreen: Screen,
    private val saveableStateRegistry: SaveableStateRegistry
) : Function0<NavigatorImpl> {

    override fun invoke() = NavigatorImpl(
        startScreen,
        toolboxUi.storageManager,
        SavePendingState(toolboxUi, saveableStateRegistry),
        TabSelectedAction(toolboxUi),
        { navigationContext ->
            if (toolboxUi.navigator.mainPageTab == Tab.Projects && navigationContext.to == Screen.Main) {
                // The refresh runs in a coroutine launched on toolboxUi, so this callback does not
                // wait for it. For example, going from Settings to Main with Projects selected
                // starts a refresh.
                toolboxUi.launch(block = RefreshProjectsModel(toolboxUi))
            }

            // Log the closing of the screen being left
            when (navigationContext.from) {
                is Screen.Settings -> {
                    // Settings and installed-tool settings each have their own counter, and a
                    // screen not listed in this when, such as Main, logs nothing when left.
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                    }
                }

                is Screen.InstalledToolSettings -> {
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                    }
                }

                is Screen.WhatsNewInInstalledTool -> {
                    // Installed-tool What's New passes the tool version object as a whole, while
                    // the available-tool case below splits it into tool id and build number.
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                        // Attaches the tool version being closed.
                        withTool(navigationContext.from.toolVersion)
                    }
                }

                is Screen.NewWhatsNewInAvailableTool -> {
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                        withTool(
                            navigationContext.from.toolVersion.toolId,
                            navigationContext.from.toolVersion.buildNumber
                        )
                    }
                }

                is Screen.WhatsNewInApp -> {
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                        // App What's New screens report a self version instead of a tool: here the
                        // offered update's version, and below the running build's number.
                        withSelf(navigationContext.from.updateInfo.version)
                    }
                }

                is Screen.WhatsNewInCurrentApp -> {
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                        withSelf(Build.buildNumber.value)
                    }
                }

                is Screen.ThirdParty -> {
                    // Uses the plain log call with counter, action and generator as arguments
                    // rather than the vararg builder block.
                    toolboxUi.statisticsManager.logger.log(
                        Fus.Counters.UI.thirdPartySoftware,
                        FusEnums.UIAction.CLOSE,
                        navigationContext.generator
                    )
                }

                is Screen.LeftoverIDEDirectories -> {
                    toolboxUi.statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                        action = FusEnums.UIAction.CLOSE
                        generator = navigationContext.generator
                    }
                }

                else -> Unit
            }
        }
    )

}
