/*
 * Tests two parts of the tools list logic: ranking available feed entries against a query, and
 * moving a tool by keyboard, which stores the new order through the application manager. Each
 * entry wraps a single Linux feed item with a name and description. The manager is a reflection
 * proxy that records the arguments of reorderTools and returns null for every call, so a case sees
 * exactly what order would be stored.
 */
package compose.components

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlin.test.Test
import kotlin.test.assertEquals

class ToolsListLogicTest {
    private fun available(type: String, name: String, description: String = ""): ApplicationManagerModelRemoteEntryModel {
        val item = RemoteFeedItem(
            applicationType = ApplicationType(type), name = name, description = description, version = "1", build = BuildNumber("1.1"),
            `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.Copy, "", 0),
        )
        // Wraps the one feed item as an available entry under the same name.
        return ApplicationManagerModelRemoteEntryModel(ApplicationManagerModelRemoteFeedItem.fromFeedItem(item), false, name, listOf(item), emptyList(), null)
    }

    @Test
    fun `available tools rank a name match above a description match and drop the rest`() {
        val tools = listOf(
            available("Writer", "Writerside", "Docs in Kotlin"),
            available("IDEA", "IntelliJ IDEA", "Java and Kotlin IDE"),
            available("Kotlin", "Kotlin Playground"),
            available("Rider", "Rider", ".NET IDE"),
        )
        // rankedByMatch pairs an entry with a score, where zero means no match; the higher score
        // ranks first.
        val ranked = tools.map { it.rankedByMatch("kotlin") }.filter { it.second > 0 }.sortedByDescending { it.second }
        // The entry with kotlin in its name ranks above those that match only in their
        // descriptions.
        assertEquals("Kotlin Playground", ranked.first().first.name)
        // The two description-only matches are checked as a set, so their order among themselves
        // is left open.
        assertEquals(setOf("Writerside", "IntelliJ IDEA"), ranked.drop(1).map { it.first.name }.toSet())
        // One letter picks the language's tool by type instead of by text.
        assertEquals(listOf("CLion"), listOf(available("CLion", "CLion"), available("Rider", "Rider")).filter { it.rankedByMatch("c").second > 0 }.map { it.name })
    }

    @Test
    fun `keyboard reorder moves the selected tool itself and stores the new order`() {
        val keys = listOf("A", "B", "C").map { ApplicationIdAndChannel(ApplicationType(it), "ch") }
        val items = keys.map { ToolItem(it, {}) { _, _, _ -> } }
        var stored: List<*>? = null
        var movedId: Any? = null
        // Records the list and moved id that reorderTools receives; every call, that one included,
        // returns null.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApplicationManager::class.java)) { _, method, args ->
            if (method.name == "reorderTools") { stored = args[0] as List<*>; movedId = args[1] }
            null
        } as ApplicationManager
        val index = mutableStateOf(0)
        val key = mutableStateOf<ApplicationIdAndChannel?>(keys[0])
        // Not filtered, so moving the selected A at index 0 by +1 swaps it with B.
        runBlocking { moveToolItemTo(false, this, Mutex(), index, manager, key, items, 1) }
        assertEquals(listOf(keys[1], keys[0], keys[2]), stored)
        // The moved id is the moved tool's type value, a plain string.
        assertEquals("A", movedId)
        // The selection follows the moved tool to index 1 and keeps its key.
        assertEquals(1 to keys[0], index.value to key.value)

        stored = null
        runBlocking { moveToolItemTo(true, this, Mutex(), index, manager, key, items, -1) }
        // With the filtered flag set, moving by -1 stores no reorder.
        assertEquals(null, stored, "a filtered list keeps its order")
    }
}
