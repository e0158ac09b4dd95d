/*
 * Feeds a hand-built RemoteFeed into FeedProviderImpl and checks the feed it publishes. Builds
 * from the remote flow are collected per tool id, then per version name in the order given, and
 * patches attach to the tool whose id they carry. ApplicationManager is a proxy that throws on any
 * call, so this grouping path passes only if it never calls it.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import java.lang.reflect.Proxy
import kotlin.test.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class FeedProviderImplTest {
    /**
     * Builds a RemoteFeedItem from JSON: the product code is the id's last two characters, so
     * "IDEA-IU" gives "IU", and the download URL embeds the id and build.
     */
    private fun item(id: String, version: String, build: String) = jsonx.decodeFromString(RemoteFeedItem.serializer(),
        """{"id":"$id","name":"$id IDE","version":"$version","build":"$build","intellij_platform":{"product_code":"${id.takeLast(2)}"},
           "package":{"os":"linux","type":"tar.gz","url":"https://host/$id-$build.tar.gz","size":100,"command":"bin/ide.sh"}}""")

    @Test
    fun `the remote feed's builds are grouped into tools and versions, with their patches`() = runBlocking {
        val remote = object : RemoteApplicationsAccess {
            override val remoteFeed = MutableStateFlow(RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap()))
            override suspend fun updateRemoteFeed() {}
        }
        val applicationManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApplicationManager::class.java)) { _, _, _ -> error("not used") } as ApplicationManager
        val provider = FeedProviderImpl(applicationManager, remote)
        val patch = jsonx.decodeFromString(RemotePatchItem.serializer(), """{"id":"IDEA-IU","from":"241.1","to":"241.2","url":"https://host/p","size":10}""")
        remote.remoteFeed.value = RemoteFeed(
            listOf(item("IDEA-IU", "2024.1", "241.1"), item("IDEA-IU", "2024.1", "241.2"), item("IDEA-IU", "2024.2", "242.1"), item("IDEA-PC", "2024.1", "241.5")),
            listOf(patch), emptyList(), emptyMap())

        // The provider's first value may have no tools, so the test waits for the first emission
        // that has any, for at most a minute.
        val feed = withTimeout(60_000) { provider.feed.first { it.tools.isNotEmpty() } }
        val idea = feed.tools.single { it.applicationType.value == "IDEA-IU" }
        assertEquals(listOf("2024.1" to listOf("241.1", "241.2"), "2024.2" to listOf("242.1")),
            idea.toolVersions.map { v -> v.name to v.builds.map { it.number.toString() } })
        // The single patch, 241.1 to 241.2, belongs to IDEA-IU, while IDEA-PC, which no patch
        // names, gets an empty list.
        assertEquals(listOf(BuildNumber("241.1") to BuildNumber("241.2")), idea.patches.map { it.buildNumberFrom to it.buildNumberTo })
        // The product code here is the intellij_platform.product_code from the item JSON, "IU" for
        // IDEA-IU.
        assertEquals("IU", idea.intelliJPlatformData?.productCode?.value)
        assertTrue(feed.tools.single { it.applicationType.value == "IDEA-PC" }.patches.isEmpty())
    }
}
