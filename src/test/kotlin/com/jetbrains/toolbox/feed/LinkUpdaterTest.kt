/*
 * Checks how LinkUpdater rewrites links based on the enterprise machine config flow. While the
 * flow holds null, feed locations and feed items pass through unchanged. Once a config with a
 * server URL is published, links on the public download host are rebased onto that server and
 * given the Enterprise authenticator, while links on other hosts stay as they are.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CoreTestData
import com.jetbrains.toolbox.accounts.fake
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow

class LinkUpdaterTest {
    private val config = MutableStateFlow<TbeMachineConfig?>(null)
    /**
     * The fake manager answers getSolidConfig with the test's state flow, so assigning
     * config.value later changes what the updater sees.
     */
    private val updater = LinkUpdater(fake<EnterpriseConfigManager> { method, _ -> if (method == "getSolidConfig") config else Unit }, fake())

    @Test
    fun `public download links go through the enterprise server only while joined to one`() {
        val public = FeedLocation("https://download.jetbrains.com/toolbox/feeds/v1/release.feed.xz.signed")
        val other = FeedLocation("https://feeds.example/more.feed")
        val item = CoreTestData.remoteItem("241.1").let { it.copy(`package` = it.`package`.copy(url = "https://download.jetbrains.com/toolbox/tools/ide.tar.gz")) }
        assertEquals(public, updater.updateIfNeeded(public))
        assertEquals(item, updater.updateIfNeeded(item))

        config.value = fake { method, _ -> if (method == "getTbeServerUrl") "https://tbe.test/" else null }
        assertEquals(FeedLocation("https://tbe.test/toolbox/feeds/v1/release.feed.xz.signed", AuthenticatorDefaults.Enterprise), updater.updateIfNeeded(public))
        assertEquals(other, updater.updateIfNeeded(other))
        val routed = updater.updateIfNeeded(item).`package`
        assertEquals("https://tbe.test/toolbox/tools/ide.tar.gz" to AuthenticatorDefaults.Enterprise, routed.url to routed.auth)
    }
}
