/*
 * Tests the available-tools list, the installed-tool settings view model and search ranking
 * against hand-built inputs. A stub tool manager holds one installed IDEA-U tool at build 241.1 on
 * a release channel, plus known builds 241.1 (release) and 243.1 (EAP). Its changeChannelSettings
 * rewrites the matching channel inside its model flow, so any view model reading that flow sees
 * the change. A stub feed decoded from JSON holds three tools, which lets the cases check that
 * installed tools are filtered out and that feed order and stable builds are kept.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.ToolPlatform
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.TBuild
import com.jetbrains.toolbox.model.TVersion
import com.jetbrains.toolbox.model.Tool
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolInstance
import com.jetbrains.toolbox.model.ToolModel
import com.jetbrains.toolbox.model.ToolStatus
import com.jetbrains.toolbox.model.ToolWithStatus
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.Gettext
import okio.Path
import okio.Path.Companion.toPath

class ToolViewModelsTest {
    /**
     * Quality orders 10 and 20 are the values the settings case expects as update-to options.
     */
    private val release = ApplicationQuality(name = "Release", order = 10)
    private val eap = ApplicationQuality(name = "EAP", order = 20)
    private val idea = ApplicationType("IDEA-U")
    private val folder = "/apps/IDEA-U/ch-0".toPath()

    /**
     * Version name and number come from the id before its first dot, so 241.1 gives version 241,
     * number 241; the major version keeps the full id.
     */
    private fun build(id: String, quality: ApplicationQuality) = ToolBuild(
        Tool(idea, "IDEA", description = "", homeUrl = ""),
        TVersion(id.substringBefore('.'), id.substringBefore('.').toInt(), quality, ApplicationMajorVersion(id, 1), null, null),
        TBuild(BuildNumber(id), null, ToolPlatform(RemoteOs.Linux, "x64"), ApplicationPackageType.TarGz, 0, null,
            "", 0, null, emptyList(), emptyList(), emptyMap(), false, emptyMap()),
    )

    private val tools = object : ToolManager {
        override val coroutineContext = EmptyCoroutineContext
        override val model = MutableStateFlow(ToolModel(
            listOf(ToolWithStatus(ToolInstance(build("241.1", release), Channel(idea, "IDEA", UpdateFilter(idea, release), folder, false)), ToolStatus.Idle, null)),
            setOf(build("241.1", release), build("243.1", eap)),
            "/apps".toPath(),
        ))
        override suspend fun install(toolId: String, channelId: String, buildNumber: String) = error("unused")
        override suspend fun update(toolPath: Path, channelId: String, buildNumber: String) = error("unused")
        override suspend fun uninstall(toolInstance: ToolInstance) = error("unused")
        override suspend fun canUninstall(toolInstance: ToolInstance) = error("unused")
        override fun launchTool(toolPath: Path) = error("unused")
        // Only the tool whose channel folder equals toolPath gets the transformed channel; the
        // others are kept unchanged. update retries its lambda until the flow's compare-and-set
        // succeeds.
        override fun changeChannelSettings(toolPath: Path, transformer: (Channel) -> Channel) = model.update { m ->
            m.copy(tools = m.tools.map { if (it.channel.installationFolder == toolPath) it.copy(toolInstance = it.toolInstance.copy(channel = transformer(it.channel))) else it })
        }
    }

    /**
     * Renders one feed tool as JSON. Each version's quality order is 10 times its position plus
     * one, so the first version gets 10 and the second 20; builds carry no distributions.
     */
    private fun feedTool(id: String, order: Int, vararg versions: Pair<String, List<String>>) = """
        {"applicationType": "$id", "name": "$id", "description": "", "homeUrl": "", "orderValue": $order, "patches": [],
         "toolVersions": [${versions.mapIndexed { i, (name, builds) -> """{"name": "$name", "order": $i, "icon": null,
            "quality": {"name": "Q", "order_value": ${10 * (i + 1)}}, "majorVersion": {"name": "$name", "order_value": 1},
            "builds": [${builds.joinToString { """{"number": "$it", "distributions": []}""" }}]}""" }.joinToString()}]}"""

    private val feed = object : FeedProvider {
        // Order values are PyCharm 5, IDEA-U 1 and DataGrip 2, written in the JSON in a different
        // sequence from their order.
        override val feed = MutableStateFlow(jsonx.decodeFromString(FeedV2.serializer(), """{"services": [], "tools": [
            ${feedTool("PyCharm", 5, "2024.1" to listOf("241.1", "241.5"), "2024.2" to listOf("242.1"))},
            ${feedTool("IDEA-U", 1, "2024.1" to listOf("241.1"))}, ${feedTool("DataGrip", 2, "2024.1" to listOf("241.2"))}]}"""))
    }

    @Test
    fun `available tools leave out installed ones, follow the feed order and offer the stable build`() {
        val available = ToolsListViewModel(feed, tools, MutableStateFlow(Gettext.fallback)).available.value
        // IDEA-U is installed and drops out; the rest sort by order value, DataGrip 2 before
        // PyCharm 5, not by JSON position.
        assertEquals(listOf("DataGrip", "PyCharm"), available.map { it.name })
        // The expected pair is version 2024.1 (quality order 10) with its newer build 241.5 over
        // 241.1; build 242.1 from 2024.2 (order 20) is not the one offered.
        assertEquals("2024.1" to BuildNumber("241.5"), available[1].stableVersionName to available[1].latestBuildNumber)
    }

    @Test
    fun `installed tool settings list the update qualities and change the channel filter`() {
        // ChannelId is the installation folder, which matches the stub's installed tool.
        val meta = InstalledToolMetaViewModel(ChannelId(folder), tools, MutableStateFlow(Gettext.fallback))
        // Options are the qualities of the model's builds, release 10 and EAP 20.
        assertEquals(listOf(10, 20), meta.state.value.settings.updateToOptions.map { it.order })
        // The initial selection comes from the channel filter's release quality.
        assertEquals(10, meta.state.value.settings.selectedUpdateToOption)
        // This goes through the stub's changeChannelSettings, and the view model's state follows
        // the updated model flow.
        meta.onSelectedUpdateToOption(20)
        assertEquals(20, meta.state.value.settings.selectedUpdateToOption)
        meta.onKeepUsingVersionToggle(true)
        assertEquals(true, meta.state.value.settings.keepUsingVersionToggle)
    }

    @Test
    fun `search ranks name matches over description matches and drops the rest`() {
        fun tool(id: String, name: String, description: String) = AvailableToolViewState(ApplicationType(id), name, description,
            null, null, "1", BuildNumber("1"), false, emptyList(), DistributionId(ApplicationType(id), "1", BuildNumber("1")))
        val all = listOf(tool("A", "Notes", "python notebooks"), tool("B", "PyCharm", "IDE"), tool("CLion", "CLion", "C and C++"), tool("D", "Other", ""))
        // For py, B matches by name and ranks first and A matches only by description; CLion and D
        // match nowhere and are dropped.
        assertEquals(listOf("B", "A"), all.rankedByMatch("py").map { it.toolId.value })
        // With the single letter c, the tool with id CLion comes first.
        assertEquals("CLion", all.rankedByMatch("c").first().toolId.value)
        // An empty query returns the list unchanged and in the same order.
        assertEquals(all, all.rankedByMatch(""))
    }
}
