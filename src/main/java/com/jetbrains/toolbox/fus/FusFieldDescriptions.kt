/*
 * Defines the field layouts of usage-statistics events as nested FieldListDescription subclasses,
 * where each mutable property registers one named event field through the field(...) delegate. A
 * caller creates a description and assigns its properties; each value is tied to the name string
 * passed to its factory, which can differ from the property name, as stayOn maps to
 * stay_on_version. Shared shapes are built by inheritance, so a subclass carries every field of
 * its parent plus its own. Product and version fields take ApplicationType and BuildNumber values,
 * as the UIToolAction helpers show.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.LongEventField
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.WellKnownApplications
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.ApplicationType

/**
 * Holds only nested description classes and no state, so each instance is independent.
 */
object FusFieldDescriptions {

    /**
     * The action field lists only update and restart as allowed values; from and to are both
     * versions of the same tool.
     */
    class Notification : FieldListDescription() {
        var action by field(EventFields.String("action", listOf("update", "restart")))
        var tool by field(ProductEventField("tool"))
        var from by field(VersionEventField("from"))
        var to by field(VersionEventField("to"))
    }

    /**
     * Open so ExtensionProject can reuse host and successful; host is checked against a rule named
     * product rather than a literal list.
     */
    open class Extension : FieldListDescription() {
        var host by field(EventFields.StringValidatedByEnum("host", "product"))
        var successful by field(EventFields.Boolean("successful"))
    }

    /**
     * An instance carries four fields: host and successful from Extension, then action and
     * protocol.
     */
    class ExtensionProject : Extension() {
        var action by field(EventFields.String("action", listOf("checkout", "open")))
        var protocol by field(
            EventFields.String(
                "protocol",
                listOf("ssh", "http", "https", "unknown")
            )
        )
    }

    class Tool : FieldListDescription() {
        var product by field(ProductEventField("product"))
        var build by field(VersionEventField("build"))
        /**
         * The reported name is stay_on_version, not stay_on, so renaming the property leaves the
         * event unchanged.
         */
        var stayOn by field(EventFields.StringValidatedByRegexp("stay_on_version", "version"))
        var stayOnEnabled by field(EventFields.Boolean("stay_on_enabled"))
        var autoupdateEnabled by field(EventFields.Boolean("autoupdate_enabled"))
        var customDirectory by field(EventFields.StringValidatedByEnum("custom_directory", "state"))
        var customName by field(EventFields.StringValidatedByEnum("custom_name", "state"))
        var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
        /**
         * eap and early access program are separate allowed strings, so both spellings pass.
         */
        var quality by field(
            EventFields.String(
                "quality",
                listOf("release", "eap", "nightly", "dev", "canary", "beta", "early access program")
            )
        )
        /**
         * Heap size is sent as a string checked by a rule named size, unlike MemoryPerformance,
         * which uses a rule named heap_size.
         */
        var heapSize by field(EventFields.StringValidatedByRegexp("heap_size", "size"))
    }

    open class Projects : FieldListDescription() {
        var all by field(EventFields.Int("all"))
        var space by field(EventFields.Int("space"))
    }

    /**
     * Adds three counts to all and space, giving five int fields.
     */
    class LocalProjects : Projects() {
        var favorites by field(EventFields.Int("favorites"))
        var hidden by field(EventFields.Int("hidden"))
        var withCustomIcon by field(EventFields.Int("with_custom_icon"))
    }

    class ToolSettings : FieldListDescription() {
        var field by field(EventFields.Enum("field", FusEnums.ToolSettingsField::class.java))
        /**
         * The lambda reports each constant as its lowercased name, whereas ToolboxSettings passes
         * no mapper for the same FusEnums.State.
         */
        var state by field(
            EventFields.Enum("state", FusEnums.State::class.java) { it.name.lowercase() }
        )
        var amount by field(EventFields.Int("amount"))
    }

    class ToolboxSettings : FieldListDescription() {
        var field by field(EventFields.Enum("field", FusEnums.ToolboxSettingsField::class.java))
        /**
         * No mapper is given here, so this state is not lowercased the way ToolSettings does it.
         */
        var state by field(EventFields.Enum("state", FusEnums.State::class.java))
    }

    class UserAccount : FieldListDescription() {
        var account by field(EventFields.Enum("account", FusEnums.Account::class.java))
        var keychain by field(EventFields.Enum("keychain", FusEnums.KeychainBackend::class.java))
    }

    class CpuPerformance : FieldListDescription() {
        /**
         * Both values are floats; neither is restricted to a set of allowed values.
         */
        var averageUsage by field(EventFields.Float("average_usage"))
        var cpuTime by field(EventFields.Float("cpu_time"))
    }

    class MemoryPerformance : FieldListDescription() {
        /**
         * All four memory figures are strings validated by the same heap_size rule, not numbers.
         */
        var averageHeap by field(EventFields.StringValidatedByRegexp("average_heap", "heap_size"))
        var averageNonHeap by field(EventFields.StringValidatedByRegexp("average_non_heap", "heap_size"))
        var maxHeap by field(EventFields.StringValidatedByRegexp("max_heap", "heap_size"))
        var maxNonHeap by field(EventFields.StringValidatedByRegexp("max_non_heap", "heap_size"))
    }

    /**
     * Base for every tool action event: product plus a result limited to succeeded, failed or
     * cancelled.
     */
    open class ToolAction : FieldListDescription() {
        var product by field(ProductEventField("product"))
        var result by field(EventFields.String("result", listOf("succeeded", "failed", "cancelled")))
    }

    /**
     * Adds an int id and a stage of started or finished; install, reinstall and the from-to
     * progress events inherit both.
     */
    open class ToolActionWithProgress : ToolAction() {
        var id by field(EventFields.Int("id"))
        var stage by field(EventFields.String("stage", listOf("started", "finished")))
    }

    /**
     * Adds from and to versions on top of the progress fields; ToolActionUpdate extends it.
     */
    open class ToolActionWithProgressFromTo : ToolActionWithProgress() {
        var from by field(VersionEventField("from"))
        var to by field(VersionEventField("to"))
    }

    class ToolActionInstall : ToolActionWithProgress() {
        var build by field(VersionEventField("build"))
        var externalTrigger by field(EventFields.Boolean("external_trigger"))
    }

    class ToolActionReinstall : ToolActionWithProgress() {
        var new by field(VersionEventField("new"))
        var old by field(VersionEventField("old"))
        var isUpdateAll by field(EventFields.Boolean("is_update_all"))
    }

    /**
     * Same from and to fields as ToolActionWithProgressFromTo but without id and stage, since it
     * extends ToolAction directly.
     */
    class ToolActionFromTo : ToolAction() {
        var from by field(VersionEventField("from"))
        var to by field(VersionEventField("to"))
    }

    class ToolActionUninstall : ToolAction() {
        var build by field(VersionEventField("build"))
        var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
    }

    /**
     * Through its parents an update event carries nine fields: product, result, id, stage, from,
     * to, isAutoUpdate, isUpdateAll and patchDetails.
     */
    class ToolActionUpdate : ToolActionWithProgressFromTo() {
        var isAutoUpdate by field(EventFields.Boolean("is_auto_update"))
        var isUpdateAll by field(EventFields.Boolean("is_update_all"))
        var patchDetails by field(
            EventFields.String(
                "patch_details",
                listOf("no patches", "failed download", "succeeded", "failed apply")
            )
        )
    }

    /**
     * Base for UI events, whose action and generator come from FusEnums constants.
     */
    open class UIAction : FieldListDescription() {
        var action by field(EventFields.Enum("action", FusEnums.UIAction::class.java))
        var generator by field(EventFields.Enum("generator", FusEnums.UIGenerator::class.java))
    }

    class UIToolAction : UIAction() {
        var tool by field(ProductEventField("tool"))
        var source by field(EventFields.Enum("source", FusEnums.UISource::class.java))
        var tab by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
        var build by field(VersionEventField("build"))
        /**
         * Shares the link rule with UIServiceAction.linkType.
         */
        var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))

        /**
         * Fills tool and build together from one feed item, so the product and its build cannot
         * come from different sources; the other fields stay for the caller to set.
         */
        fun withTool(t: ApplicationManagerModelRemoteFeedItem) {
            tool = t.applicationType
            build = t.build
        }

        /**
         * Same pairing as the feed-item overload, for callers that already hold the type and build
         * separately.
         */
        fun withTool(toolId: ApplicationType, buildNumber: BuildNumber) {
            tool = toolId
            build = buildNumber
        }

        /**
         * Reports the toolbox itself by fixing tool to WellKnownApplications.toolbox and wrapping
         * the given version string in a BuildNumber.
         */
        fun withSelf(version: String) {
            tool = WellKnownApplications.toolbox
            build = BuildNumber(version)
        }
    }

    class UIPopupEvent : UIAction() {
        var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
        var selectedItem by field(EventFields.Enum("selected_item", FusEnums.UISelectedItem::class.java))
    }

    /**
     * all is a boolean here, unlike the int counts in LeftoverDirectoriesState.
     */
    class UILeftoverDirectories : UIAction() {
        var tool by field(ProductEventField("tool"))
        var version by field(VersionEventField("version"))
        var all by field(EventFields.Boolean("all"))
    }

    class UITabAction : UIAction() {
        var type by field(EventFields.Enum("type", FusEnums.ToolType::class.java))
    }

    /**
     * tab reuses FusEnums.UITab, as UIToolAction does.
     */
    class UISettings : UIAction() {
        var section by field(EventFields.Enum("section", FusEnums.SelfSettingsSection::class.java))
        var tab by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
        var language by field(EventFields.StringValidatedByEnum("language", "language"))
        var tool by field(ProductEventField("tool"))
        var build by field(VersionEventField("build"))
    }

    class UINotification : UIAction() {
        var type by field(EventFields.Enum("type", FusEnums.NotificationType::class.java))
    }

    class AccountLogin : FieldListDescription() {
        var account by field(EventFields.Enum("account", FusEnums.Account::class.java))
        var method by field(EventFields.Enum("method", FusEnums.LoginMethod::class.java))
    }

    class SelectedTab : FieldListDescription() {
        /**
         * Uses the Tab type directly instead of a FusEnums constant.
         */
        var tab by field(EventFields.Enum("tab", Tab::class.java))
    }

    class LeftoverDirectoriesState : FieldListDescription() {
        /**
         * size is the only long field; tools and channels are ints.
         */
        var size by field(LongEventField("size", null))
        var tools by field(EventFields.Int("tools"))
        var channels by field(EventFields.Int("channels"))
    }

    /**
     * source and linkType use the same enum and rule as UIToolAction, so both events report these
     * values alike.
     */
    class UIServiceAction : UIAction() {
        var source by field(EventFields.Enum("source", FusEnums.UISource::class.java))
        var service by field(EventFields.StringValidatedByEnum("service", "service"))
        var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))
    }

    class SkiaAnalytics : FieldListDescription() {
        var skikoVersion by field(EventFields.StringValidatedByRegexp("skiko_version", "version"))
        /**
         * The os values are lowercase names.
         */
        var os by field(
            EventFields.String(
                "os",
                listOf(
                    "android",
                    "linux",
                    "windows",
                    "macos",
                    "ios",
                    "js"
                )
            )
        )
        /**
         * The graphics API values are uppercase, so a value has to match that case to be among the
         * listed strings.
         */
        var graphicsApi by field(
            EventFields.String(
                "graphics_api",
                listOf(
                    "UNKNOWN",
                    "SOFTWARE_FAST",
                    "SOFTWARE_COMPAT",
                    "OPENGL",
                    "DIRECT3D",
                    "VULKAN",
                    "METAL",
                    "WEBGL",
                )
            )
        )
        /**
         * The device name is free text checked by a rule named videocards rather than a fixed
         * list.
         */
        var deviceName by field(EventFields.StringValidatedByRegexp("device_name", "videocards"))
    }
}
