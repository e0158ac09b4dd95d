/*
 * Defines the closed set of destinations the app can show, each a subclass of Screen carrying an
 * id string, a title read during composition, and an allowNavigation flag. Fixed screens are
 * singleton objects, while parameterised screens are classes holding the data they need, such as
 * feed items, channel ids or version view states. Titles resolve through composition locals
 * (LocalI18n, LocalApplicationManager, LocalServiceManager). Settings, AvailableTool and
 * NewAvailableTool seed Compose mutable state from constructor arguments, so a tab or field chosen
 * later lives in the screen instance rather than in those arguments.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.viewmodel.ChannelId
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState

import compose.components.form.FormFields
import compose.views.settings.SettingsTabs
import compose.views.tools.available.ToolOverviewTabs

/**
 * allowNavigation defaults to true; exactly five subclasses pass false: Onboarding,
 * EndUserAgreement, ProposeInstall, ProposeEnterpriseConfig and ModalAction.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
    /**
     * Each subclass builds id from its own data, so two screens of the same kind differ in id only
     * when their embedded names or ids differ.
     */
    abstract val id: String

    /**
     * The title is read inside composition so that it can reach composition locals such as
     * LocalI18n and the managers, which means it must only be read from composable code.
     */
    @get:Composable
    abstract val title: String

    /**
     * Unlike the neighbouring singletons this is a class, so separate instances are distinct
     * objects even though their id strings are equal.
     */
    class TestWhatsNew : Screen() {
        override val id = "Test whats_new.html"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("Test whats_new.html")
    }

    /**
     * The title is a fixed literal that skips translation, unlike ThirdParty, which routes its
     * title through tr.
     */
    object KitchenSink : Screen() {
        override val id = "Kitchen Sink"

        override val title: String
            @Composable
            get() = "Kitchen Sink"
    }

    object Onboarding : Screen(false) {
        override val id = "onboarding"
        override val title: String
            @Composable
            get() = "Onboarding"
    }

    object EndUserAgreement : Screen(false) {
        override val id = "JetBrains User Agreement"

        override val title: String
            @Composable
            get() = "JetBrains User Agreement"
    }

    object ThirdParty : Screen() {
        override val id = "Third-Party Software List"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("Third-Party Software List")
    }

    object Main : Screen() {
        override val id = "Main"

        override val title: String
            @Composable
            get() = "Main"
    }

    class Settings(
        private val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
        private val initialHighlightedField: FormFields = FormFields.None,
        val navigateBackOnLogin: Boolean = false,
    ) : Screen() {
        /**
         * Seeded once from initialSelectedTab; later tab changes write to this state, and the
         * constructor argument is never read again.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)
        /**
         * Holds the form field to highlight, starting from initialHighlightedField, which defaults
         * to FormFields.None.
         */
        internal val observableHighlightedField = mutableStateOf(initialHighlightedField)
        /**
         * Constant for every Settings instance, whatever tab, field or navigateBackOnLogin value
         * it was created with.
         */
        override val id: String
            get() = "Toolbox App Settings"
        override val title: String
            @Composable
            get() = "Toolbox App"
    }

    class LicenseAgreement(val toolAndItem: ToolAndItem) : Screen() {
        /**
         * Embeds the item's full name, version and build, so agreements for different builds
         * produce different ids.
         */
        override val id: String
            get() = "License Agreement for ${toolAndItem.item.presentableFullNameAndVersionAndBuild}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("License Agreement")
    }

    class ProposeInstall(val feedItem: RemoteFeedItem) : Screen(false) {
        override val id: String
            get() = "Install ${feedItem.presentableFullNameAndVersionAndBuild}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("Install")
    }

    class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion) : Screen(false) {
        override val id: String
            get() = "Accept configuration from ${machineConfig.config.companyName}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("Accept enterprise configuration")
    }

    class ToolVersions(val applicationId: ApplicationType, private val name: String) : Screen() {
        /**
         * Combines the application id's string form with the name, for example an id printing as X
         * and name Foo give "Versions of X Foo".
         */
        override val id: String
            get() = "Versions of ${applicationId.toString()} $name"
        override val title: String
            /**
             * tr receives the {{appName}} placeholder paired with name, so the name is substituted
             * into the translated pattern.
             */
            @Composable
            get() = LocalI18n.current.tr("{{appName}} Versions", "appName" to name)
    }

    class NewToolVersions(toolVersions: List<ToolVersionViewState>, name: String) : Screen() {
        var toolVersions: List<ToolVersionViewState> = toolVersions
            private set

        private var name: String = name

        /**
         * Uses only name, so two NewToolVersions screens with the same name share an id regardless
         * of their version lists.
         */
        override val id: String
            get() = "Versions of $name"
        override val title: String
            @Composable
            get() = LocalI18n.current.tr("{{appName}} Versions", "appName" to name)
    }

    class InstalledToolMeta(val channelId: ChannelId, private val name: String) :
        Screen() {
        /**
         * The id is just the channel id's string form, while the title shows the untranslated
         * name.
         */
        override val id: String
            get() = channelId.toString()
        override val title: String
            @Composable
            get() = name
    }

    class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel, val installedViaLink: Boolean) :
        Screen() {
        override val id: String
            get() = "${idAndChannel.applicationId.toString()}-${idAndChannel.channelId}"

        override val title: String
            @Composable
            get() {
                val manager = LocalApplicationManager.current

                // collectAsState subscribes to the manager's state flow, so the title recomposes
                // whenever the application model changes.
                val model = manager.state.collectAsState()

                // installedViaLink selects the auto collection, otherwise the local one is
                // searched for this tool.
                val containingCollection =
                    if (installedViaLink)
                        model.value.auto
                    else
                        model.value.local

                // The provider is built from the chosen collection and this screen and then
                // invoked; derivedStateOf re-evaluates it when the state it reads changes.
                val name = derivedStateOf { InstalledToolNameProvider(containingCollection, this)() }

                return name.value
            }
    }

    class AvailableTool(
        val applicationId: ApplicationType,
        private val name: String,
        private val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
    ) : Screen() {
        /**
         * Same seeding pattern as Settings: the overview tab, or the one given, is the starting
         * value of observable state.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

        override val id: String
            get() = "Available ${applicationId.toString()} $name"
        override val title: String
            @Composable
            get() = name
    }

    /**
     * Fields are declared without initialisers and all assigned in the secondary constructor,
     * which Kotlin permits because every construction path goes through it.
     */
    class NewAvailableTool : Screen {
        val toolId: ApplicationType
        private val toolName: String

        constructor(
            toolId: ApplicationType,
            toolName: String,
            initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
        ) : super() {
            this.toolId = toolId
            this.toolName = toolName
            observableSelectedTab = mutableStateOf(initialSelectedTab)
        }

        internal val observableSelectedTab: MutableState<ToolOverviewTabs>

        /**
         * Only toolId appears in the id, unlike AvailableTool, which also appends the name.
         */
        override val id: String
            get() = "Available $toolId"
        override val title: String
            @Composable
            get() = toolName
    }

    class WhatsNewInInstalledTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationIdAndChannel: ApplicationIdAndChannel,
        val isDetected: Boolean,
        val installedViaLink: Boolean,
    ) : Screen() {
        override val id: String
            get() = "What's New in installed ${toolVersion.nameAndVersion} build ${toolVersion.build}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)
    }

    class WhatsNewInAvailableTool(val toolVersion: ApplicationManagerModelRemoteFeedItem, val applicationId: ApplicationType) :
        Screen() {
        override val id: String
            get() = "What's New in available ${toolVersion.nameAndVersion} build ${toolVersion.build}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)
    }

    class NewWhatsNewInAvailableTool(val toolVersion: ToolVersionViewState) : Screen() {
        /**
         * Computed once at construction by joining name and version with a space, for example
         * toolName Foo and versionName 1.0 give "Foo 1.0".
         */
        private val nameAndVersion = toolVersion.toolName + " " + toolVersion.versionName
        override val id: String
            get() = "What's New in available $nameAndVersion build ${toolVersion.buildNumber}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to nameAndVersion)
    }

    class WhatsNewInApp(val updateInfo: UpdateInfo) : Screen() {
        override val id: String
            get() = "What's New in ${updateInfo.nameAndVersion}"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)
    }

    class WhatsNewInCurrentApp(val currentFeedItem: RemoteFeedItem) : Screen() {
        /**
         * Built the same way from the feed item's name and version, and reused by both id and
         * title.
         */
        private val nameAndVersion = currentFeedItem.name + " " + currentFeedItem.version
        override val id: String
            get() = "What's New in $nameAndVersion"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to nameAndVersion)
    }

    class LeftoverIDEDirectories : Screen() {
        /**
         * Constant id, so every instance of this class shares it.
         */
        override val id: String
            get() = "Leftover Directories"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr("Leftover Directories")
    }

    class ServiceOverview(val serviceId: String) : Screen() {
        override val id: String
            get() = serviceId
        override val title: String
            @Composable
            get() {
                val serviceManager = LocalServiceManager.current
                val serviceGenerator = serviceManager.getServiceGenerator(serviceId)
                // Falls back to the raw serviceId when there is no generator for it, or its info
                // or the info's value is null.
                val name = serviceGenerator?.info?.value?.name ?: serviceId
                return name
            }
    }

    class ModalAction(val message: String) : Screen(false) {
        /**
         * The message text doubles as the id, and the title is empty.
         */
        override val id: String
            get() = message
        override val title: String
            @Composable
            get() = ""
    }
}
