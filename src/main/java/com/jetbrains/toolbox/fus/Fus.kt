/*
 * Declares every usage-statistics event as a FusEventId and groups them in nested objects, first
 * by kind and then by area. The two private factories give each event its group, with "toolbox."
 * put in front of the short group name, and the lambda that supplies its field list. The nested
 * objects only hold these ids for callers to log with. Counters and states differ only in the flag
 * that each factory passes.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.lion3.FusEventId
import com.jetbrains.fus.reporting.model.lion3.FusGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.fus.FusFieldDescriptions as D

/**
 * The usage-statistics events: counters record an occurrence, states a current value. Each event
 * builds a fresh field description per log call.
 */
object Fus {
    /**
     * Counter ids pass false as the third argument. For example, counter("ui", "tools") yields
     * group "toolbox.ui" at version 1 with event id "tools". Every group here is fixed at version
     * 1.
     */
    private fun <T : FieldListDescription> counter(group: String, id: String, fields: () -> T) =
        FusEventId(FusGroup("toolbox.$group", 1), id, false, fields)

    /**
     * Same as counter, except that it passes true. That flag is the only thing that separates a
     * state from a counter here.
     */
    private fun <T : FieldListDescription> state(group: String, id: String, fields: () -> T) =
        FusEventId(FusGroup("toolbox.$group", 1), id, true, fields)

    /**
     * The group string passed to the factory sets the reported group; the object's name does not.
     * For example, IdeIntegration reports as "toolbox.ide.integration".
     */
    object Counters {
        object UI {
            /**
             * Every UI counter shares group "toolbox.ui". Several events reuse one description
             * class and so log the same fields: UIToolAction serves whats.new, installed.tools,
             * available.tools and tool.open.website.
             */
            val tools = counter("ui", "tools") { D.UITabAction() }
            val selfTabs = counter("ui", "self.tabs") { D.UIAction() }
            val whatsNew = counter("ui", "whats.new") { D.UIToolAction() }
            val installedTools = counter("ui", "installed.tools") { D.UIToolAction() }
            val availableTools = counter("ui", "available.tools") { D.UIToolAction() }
            val toolSettings = counter("ui", "tool.settings") { D.UISettings() }
            val installedToolsPopup = counter("ui", "installed.tools.popup") { D.UIPopupEvent() }
            val notifications = counter("ui", "notifications") { D.UINotification() }
            val jetBrainsAccount = counter("ui", "jetbrains.account") { D.UIAction() }
            val leftoverIDEDirectories = counter("ui", "leftover.ide.directories") { D.UILeftoverDirectories() }
            val selfSettings = counter("ui", "self.settings") { D.UISettings() }
            val servicesActions = counter("ui", "services.actions") { D.UIServiceAction() }
            val servicesOpenWebsite = counter("ui", "services.open.website") { D.UIServiceAction() }
            val thirdPartySoftware = counter("ui", "third.party.software") { D.UIAction() }
            val toolOpenWebsite = counter("ui", "tool.open.website") { D.UIToolAction() }
            /**
             * Reports as "vm.options"; the Kotlin property name has no effect on the event id.
             */
            val VMOptions = counter("ui", "vm.options") { D.UIAction() }
            val escapePress = counter("ui", "escape.press") { D.UIAction() }
        }

        object Performance {
            /**
             * Both window counters use the base FieldListDescription rather than a subclass.
             */
            val windowActivated = counter("performance", "window.activated") { FieldListDescription() }
            val windowDeactivated = counter("performance", "window.deactivated") { FieldListDescription() }
        }

        object IdeIntegration {
            val notification = counter("ide.integration", "notification") { D.Notification() }
        }

        object Account {
            val login = counter("account", "login") { D.AccountLogin() }
        }

        object ToolAction {
            /**
             * Most tool actions have their own description class. rollback and skip.update share
             * ToolActionFromTo, while downgrade uses ToolActionWithProgressFromTo.
             */
            val install = counter("tool.action", "install") { D.ToolActionInstall() }
            val reinstall = counter("tool.action", "reinstall") { D.ToolActionReinstall() }
            val update = counter("tool.action", "update") { D.ToolActionUpdate() }
            val downgrade = counter("tool.action", "downgrade") { D.ToolActionWithProgressFromTo() }
            val rollback = counter("tool.action", "rollback") { D.ToolActionFromTo() }
            val skipUpdate = counter("tool.action", "skip.update") { D.ToolActionFromTo() }
            val uninstall = counter("tool.action", "uninstall") { D.ToolActionUninstall() }
        }

        object Extension {
            val handle = counter("extension", "handle") { D.Extension() }
        }

        object Skia {
            /**
             * All six renderer counters share SkiaAnalytics fields and differ only by event id.
             */
            val rendererInit = counter("skia", "renderer.init") { D.SkiaAnalytics() }
            val rendererDeviceChosen = counter("skia", "renderer.device.chosen") { D.SkiaAnalytics() }
            val deviceInit = counter("skia", "device.init") { D.SkiaAnalytics() }
            val deviceContextInit = counter("skia", "device.context.init") { D.SkiaAnalytics() }
            val deviceBeforeFirstFrameRender = counter("skia", "device.before.first.frame.render") { D.SkiaAnalytics() }
            val deviceAfterFirstFrameRender = counter("skia", "device.after.first.frame.render") { D.SkiaAnalytics() }
        }
    }

    /**
     * These ids are built with the state factory. Their group names can match counter groups:
     * "toolbox.ui" is used both for the tabs state and for the UI counters.
     */
    object States {
        object UI {
            val tabs = state("ui", "tabs") { D.SelectedTab() }
        }

        object Storage {
            val leftoverIDEDirectories = state("storage", "leftover.ide.directories") { D.LeftoverDirectoriesState() }
        }

        object Tools {
            /**
             * Installed tools and tool settings are separate states within the same
             * "toolbox.tools" group.
             */
            val installed = state("tools", "installed") { D.Tool() }
            val settings = state("tools", "settings") { D.ToolSettings() }
        }

        object Projects {
            /**
             * Local and remote projects log different field sets, LocalProjects and Projects.
             */
            val local = state("projects", "local") { D.LocalProjects() }
            val remote = state("projects", "remote") { D.Projects() }
        }

        object Settings {
            val toolbox = state("settings", "toolbox") { D.ToolboxSettings() }
        }

        object User {
            val account = state("user", "account") { D.UserAccount() }
        }
    }
}
