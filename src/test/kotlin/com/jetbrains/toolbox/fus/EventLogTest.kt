/*
 * Covers usage statistics from logging to reporting. The first test logs straight through
 * FeatureUsageLogger into a JSON-lines file. It checks that validated events keep their group and
 * string data, that invalid values and events logged after disabling are dropped, and that the
 * events wrap into a report. The second test wires the statistics manager over a real analytics
 * instance and a settings flow. It reports settings, tool, project and account states, then turns
 * statistics off. Finally it checks the exact sequence of events written before the switch.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CoreTestData
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalChannelProvider
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.feed.ApplicationType
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class EventLogTest {
    @Test
    fun `valid events land in the event log and read back as a report, invalid ones are dropped`() {
        val log = Files.createTempDirectory("statistics").resolve("events.log").toFile()
        // Each event the logger accepts becomes one JSON line in this file, as read back below.
        val logger = FeatureUsageLogger(log, "TBA", "2.0.1", "device-1")

        logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "update"
            tool = ApplicationType("IDEA-U")
            from = BuildNumber("241.1")
            to = BuildNumber("241.2")
        }
        logger.log(Fus.Counters.UI.notifications, FusEnums.UIAction.OK, FusEnums.UIGenerator.MOUSE, FusEnums.NotificationType.UNINSTALL_CONFIRMATION)
        // An action outside the allowed set and a bare string in place of the enum arguments both
        // fail validation, so neither reaches the file.
        logger.logVararg(Fus.Counters.IdeIntegration.notification) { action = "unknown action" }
        logger.log(Fus.Counters.UI.notifications, "not an action")
        // Once disabled, the logger writes nothing, which is why the window event is absent.
        logger.enabled = false
        logger.log(Fus.Counters.Performance.windowActivated)

        val events = log.readLines().map { Json.decodeFromString(LogEvent.serializer(), it) }
        assertEquals(listOf("notification", "notifications"), events.map { it.event.id })
        // Fields set in the vararg builder are stored under their names, with ApplicationType and
        // BuildNumber written as plain strings.
        assertEquals(
            mapOf("action" to "update", "tool" to "IDEA-U", "from" to "241.1", "to" to "241.2"),
            events[0].event.data.mapValues { (it.value as JsonPrimitive).content },
        )
        assertEquals("toolbox.ui", events[1].group.id)
        // Enum arguments are stored in lower case with underscores turned into spaces, so
        // UNINSTALL_CONFIRMATION becomes "uninstall confirmation".
        assertEquals(
            mapOf("action" to "ok", "generator" to "mouse", "type" to "uninstall confirmation"),
            events[1].event.data.mapValues { (it.value as JsonPrimitive).content },
        )

        // The events read back are wrapped into a single-record report, and its serialized events
        // array keeps both entries.
        val report = Json.encodeToJsonElement(
            ValidatedFusReportSerializer(),
            ValidatedFusReport("TBA", "device-1", internal = null, records = listOf(ValidatedFusRecord(events))),
        )
        assertEquals(2, report.jsonObject["records"]!!.jsonArray[0].jsonObject["events"]!!.jsonArray.size)
    }

    @Test
    fun `states of settings, tools, projects and accounts are logged until statistics are turned off`() = runBlocking {
        val dir = Files.createTempDirectory("statistics").toFile()
        // Minimal settings with statistics enabled. Analytics follows this flow, and the wait loop
        // below relies on that to see statistics turned off.
        val settings = object : SettingsManager {
            override var proxyPassword = ""
            override val settings = MutableStateFlow(SelfSettings(statistics = StatisticsSettings(enabled = true)))
            override val coroutineContext = EmptyCoroutineContext
        }
        // Keychain stub whose backend name is reported without its "linux-" prefix in the account
        // event.
        val keychain = object : Keychain {
            override val backend = "linux-libsecret"
            override fun writeToKeychain(key: String, value: String, service: String) = Unit
            override fun fetchFromKeychain(key: String, service: String): String? = null
        }
        val analytics = JetBrainsAnalyticsImpl("device-1", File(dir, "events.log").path, File(dir, "sent.log").path, ProgressManager(), settings, fake(), fake(), null, keychain)
        val statistics = StatisticsManagerImpl(fake(), settings, analytics)
        val channelDir = File(dir, "ch-0")
        // Creates the directory that the installed item uses for both of its paths.
        val build = File(channelDir, "241.1").apply { mkdirs() }.path
        val installed = LocalFeedItem.localApplication(CoreTestData.remoteItem("241.1"), build, build, CoreTestData.channel(channelDir))
        // Builds the tool model from one installed item. The channel provider is not asked for a
        // channel here and would throw if it were.
        val tools = ApplicationManagerModelBuilder(settings, ChannelSettingsManager(), LocalApplicationsHistoryHolderImpl(), object : LocalChannelProvider {
            override fun getChannel(channelDirectory: File, applicationType: ApplicationType, channelId: String, isDetected: Boolean) = error("unused")
            override fun isInstalling(channel: LocalChannel) = false
        }, emptyList()).buildModel(emptyList(), emptyList(), emptyList(), listOf(installed), emptyList(), emptyList()).localEntries

        // Only fields that differ between the new and old settings are logged. Shell scripts being
        // on gives the single settings.toolbox event.
        statistics.onSettingsChange(SelfSettings(shellScripts = ShellScriptsSettings(enabled = true)), SelfSettings())
        // One installed tool gives a tools.installed event plus one tools.settings summary per
        // setting kind, each with an amount of 0 here.
        statistics.reportToolStatuses(tools)
        // One favorite local project gives all 1 and favorites 1, and a projects.remote event with
        // zeros follows it.
        statistics.reportProjectStatuses(ProjectsModel(listOf(LocalProject("p", "/p", "/p", lastModified = kotlinx.datetime.Instant.DISTANT_PAST, favorite = true))))
        // The fake user manager returns one account provider whose flow holds a single account,
        // which is reported as JBA together with the keychain backend.
        statistics.reportUserStates(fake { name, _ ->
            if (name == "getProviders") listOf(fake<com.jetbrains.toolbox.accounts.JetBrainsAccountProvider> { _, _ -> MutableStateFlow(listOf(JetBrainsAccount("1", "me", "Me", "me@example.test"))) }) else Unit
        })
        // Analytics picks up the switch-off asynchronously, so the loop waits up to about five
        // seconds (500 × 10 ms) until it notices.
        settings.settings.update { it.copy(statistics = StatisticsSettings(enabled = false)) }
        repeat(500) { if (analytics.enabled) Thread.sleep(10) }
        // This change comes after statistics are off, so no event for it appears in the expected
        // list.
        statistics.onSettingsChange(SelfSettings(autostart = false), SelfSettings())

        val events = File(dir, "events.log").readLines().map { Json.decodeFromString(LogEvent.serializer(), it) }
        // Each event is compared in file order as a key and its data. The key is the group id
        // without the "toolbox." prefix, a dot and the event id, and the data values are their
        // string contents.
        assertEquals(
            listOf(
                "settings.toolbox" to mapOf("field" to "shell scripts", "state" to "enabled"),
                "tools.installed" to mapOf("product" to "IDEA-U", "build" to "241.1", "stay_on_enabled" to "false", "autoupdate_enabled" to "false",
                    "custom_directory" to "disabled", "custom_name" to "disabled", "manually_installed" to "false", "quality" to "release"),
                "tools.settings" to mapOf("field" to "custom settings directories", "state" to "disabled", "amount" to "0"),
                "tools.settings" to mapOf("field" to "rename usages", "state" to "disabled", "amount" to "0"),
                "tools.settings" to mapOf("field" to "eap enabled", "state" to "disabled", "amount" to "0"),
                "projects.local" to mapOf("all" to "1", "space" to "0", "favorites" to "1", "hidden" to "0", "with_custom_icon" to "0"),
                "projects.remote" to mapOf("all" to "0", "space" to "0"),
                "user.account" to mapOf("account" to "JBA", "keychain" to "libsecret"),
            ),
            events.map { "${it.group.id.removePrefix("toolbox.")}.${it.event.id}" to it.event.data.mapValues { (_, v) -> (v as JsonPrimitive).content } },
        )
    }
}
