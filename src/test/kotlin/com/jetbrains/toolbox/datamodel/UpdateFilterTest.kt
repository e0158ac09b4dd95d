/*
 * Checks UpdateFilter.test against three builds of one tool: Release 241.1, Release 242.1 and EAP
 * 243.1. pick keeps the builds a filter accepts and returns the highest build id, so each
 * assertion shows which build a filter setting lets through. The second test round-trips
 * ChannelSettings through diskWriter and the lenient parser.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.ToolPlatform
import com.jetbrains.toolbox.model.TBuild
import com.jetbrains.toolbox.model.TVersion
import com.jetbrains.toolbox.model.Tool
import com.jetbrains.toolbox.model.ToolBuild
import kotlin.test.Test
import kotlin.test.assertEquals

class UpdateFilterTest {
    private val release = ApplicationQuality(name = "Release", order = 10)
    private val eap = ApplicationQuality(name = "EAP", order = 20)
    private val tool = Tool(ApplicationType("IDEA-U"), "IDEA", description = "", homeUrl = "")

    private fun build(id: String, quality: ApplicationQuality, major: Int) = ToolBuild(
        tool,
        TVersion("$major", major, quality, ApplicationMajorVersion("$major", major), null, null),
        TBuild(BuildNumber(id), null, ToolPlatform(RemoteOs.Linux, "x86_64"), ApplicationPackageType.TarGz, 0, null,
            "https://downloads.test/$id", 1, null, emptyList(), emptyList(), emptyMap(), false, emptyMap()),
    )

    /**
     * Each build's major number matches the first part of its build id.
     */
    private val builds = listOf(build("241.1", release, 241), build("242.1", release, 242), build("243.1", eap, 243))

    /**
     * Returns null when the filter accepts no build.
     */
    private fun UpdateFilter.pick() = builds.filter { test(it) }.maxByOrNull { it.build.id }?.build?.id?.value

    @Test
    fun `update filter picks the newest build it accepts`() {
        val filter = UpdateFilter(ApplicationType("IDEA-U"), quality = release)
        // Release quality rejects the EAP 243.1, so 242.1 is newest. With EAP quality 243.1 is
        // accepted. Pinning major 241 leaves only 241.1, and skipping 242.1 also falls back to
        // 241.1.
        assertEquals("242.1", filter.pick())
        assertEquals("243.1", filter.copy(quality = eap).pick())
        assertEquals("241.1", filter.copy(version = ApplicationMajorVersion("241", 241)).pick())
        assertEquals("241.1", filter.copy(skipped = listOf(BuildNumber("242.1"))).pick())
    }

    @Test
    fun `channel settings round-trip with the filter`() {
        val settings = ChannelSettings(UpdateFilter(ApplicationType("IDEA-U"), eap, skipped = listOf(BuildNumber("1.2"))), customName = "Mine")
        val text = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)
        // The filter's quality and skipped list and the custom name all survive the round trip.
        assertEquals(settings, SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), text))
        // An empty object decodes to the default ChannelSettings.
        assertEquals(ChannelSettings(), SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), "{}"))
    }
}
