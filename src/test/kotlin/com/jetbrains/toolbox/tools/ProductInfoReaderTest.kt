/*
 * Tests reading an installed IDE's product-info JSON and mapping it onto the feed. A stub feed
 * offers two tools. The reader's result is matched to a feed tool by product code, its declared
 * SVG icon is read into a base64 data URI, and a version is built from the info, the tool and the
 * icon. Each case works in a uniquely named temporary directory that is deleted afterwards.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.provider.findTool
import com.jetbrains.toolbox.tools.provider.readProductIcon
import com.jetbrains.toolbox.tools.provider.readProductInfo
import com.jetbrains.toolbox.tools.provider.versionFromProductInfo
import kotlin.test.*
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem

class ProductInfoReaderTest {
    private val feed = object : FeedProvider {
        // Two tools keyed by product code: PC with build 241.5, and IU with builds 241.7 and
        // 241.9, both under version 2024.1.
        override val feed = MutableStateFlow(FeedV2(setOf(feedTool("PC", "2024.1", "241.5"), feedTool("IU", "2024.1", "241.7", "241.9")), emptySet()))
    }

    @Test
    fun `an installed IDE is read from its product-info json and matched to the feed's tool and version`() {
        val fs = FileSystem.SYSTEM
        // The nanosecond suffix gives each run its own directory, so runs never share files.
        val dir = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "idea-${System.nanoTime()}"
        fs.createDirectories(dir / "bin")
        try {
            fs.write(dir / "product-info.json") {
                writeUtf8("""{"name":"IntelliJ IDEA","version":"2024.1.2","buildNumber":"241.9","productCode":"IU","svgIconPath":"bin/idea.svg","launch":[{"os":"Linux"}]}""")
            }
            fs.write(dir / "bin/idea.svg") { writeUtf8("<svg/>") }
            val info = readProductInfo(fs, dir / "product-info.json")!!
            assertEquals(BuildNumber("241.9"), info.buildNumber)
            val tool = feed.findTool(info)!!
            // Product code IU matches the feed tool whose type is built as IDEA- plus the code.
            assertEquals("IDEA-IU", tool.applicationType.value)
            val icon = readProductIcon(fs, info, dir / "product-info.json")
            // The icon file's bytes, base64-encoded after an SVG data-URI prefix.
            assertEquals("data:image/svg+xml;base64,PHN2Zy8+", icon)
            val version = versionFromProductInfo(info, tool, icon)
            // Build 241.9 is one of the feed version's builds, so the name is the feed's 2024.1
            // and not the installed 2024.1.2.
            assertEquals("2024.1", version.name)
            assertEquals(icon, version.icon?.value)
        } finally {
            fs.deleteRecursively(dir)
        }
    }

    @Test
    fun `missing or broken product info and unknown products give nothing`() {
        val fs = FileSystem.SYSTEM
        val dir = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "idea-${System.nanoTime()}"
        fs.createDirectories(dir)
        try {
            // A missing file gives null rather than an exception.
            assertNull(readProductInfo(fs, dir / "product-info.json"))
            fs.write(dir / "product-info.json") { writeUtf8("{not json") }
            // Malformed JSON also gives null.
            assertNull(readProductInfo(fs, dir / "product-info.json"))
            fs.write(dir / "product-info.json") { writeUtf8("""{"name":"X","version":"1","buildNumber":"1.2","productCode":"ZZ"}""") }
            val info = readProductInfo(fs, dir / "product-info.json")!!
            // No feed tool has product code ZZ.
            assertNull(feed.findTool(info))
            // Without svgIconPath no icon is read.
            assertNull(readProductIcon(fs, info, dir / "product-info.json"))
            val version = versionFromProductInfo(info, feedTool("ZZ", "2023.3", "233.1"), null)
            // Build 1.2 is not among the tool's builds (only 233.1), so the name is the product
            // info's version 1 instead of the feed's 2023.3.
            assertEquals("1", version.name)
        } finally {
            fs.deleteRecursively(dir)
        }
    }
}
