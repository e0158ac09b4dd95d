/*
 * Runs one local PluginsProxy server and registers a handler on it for each installed item whose
 * feed lists an authenticated plugins repository. A collector on the local items and
 * resolveLocalPlugins both go through registerItemOrGet, which caches one ProxyFeedInfoImpl per
 * application type, channel and build. Each handler points at the repository's base URL and gets
 * an authorization header from the account manager.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.feed.IntelliJAuthenticatedPluginsRepoInfo
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(
    internal val localApplications: LocalApplications,
    internal val accountManager: AccountManager,
    private val settings: SettingsManager,
    internal val downloadManager: DownloadManager
) : IntelliJPluginsProxy {
    /**
     * Given the saved port; the callback writes whatever port the server reports back into
     * settings.
     */
    private val httpServer = PluginsProxy(settings.settings.value.intellijPluginsPort) { _, port ->
        settings.settings.update {
            it.copy(intellijPluginsPort = port)
        }
    }

    /**
     * Written by both the collector coroutine and outside callers, so every access synchronizes on
     * the map itself; entries are only ever added in this class.
     */
    private val itemToPluginsUrl = mutableMapOf<String, ProxyFeedInfoImpl>()

    init {
        // register proxies for every item whenever the local items change
        localApplications.launch {
            localApplications.localItems.collectLatest {
                updatePendingHttpServers(localApplications.localItems.value)
            }
        }
    }

    private class ProxyFeedInfoImpl(
        override val localPluginsUrl: String,
        private val context: PluginsProxy.Handler,
        override val feedItem: IntelliJAuthenticatedPluginsRepoInfo
    ) : IntelliJPluginsProxyInfo {
        override fun toString(): String {
            return "ProxyFeedInfo($context)"
        }
    }

    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? {
        return registerItemOrGet(item)
    }

    /**
     * Keeps only items whose feed has an authenticated plugins URL and registers each; keys
     * already present are returned from the cache, so repeated emissions create no new handlers.
     */
    internal fun updatePendingHttpServers(localItems: List<LocalFeedItem>) {
        val itemsToProcess = localItems.mapNotNull { item ->
            item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl?.let {
                item to it
            }
        }

        if (itemsToProcess.isEmpty()) {
            return
        }

        itemsToProcess.forEach { (item) ->
            registerItemOrGet(item)
        }
    }

    private fun registerItemOrGet(item: LocalFeedItem): ProxyFeedInfoImpl? {
        val plugins = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return null
        // For example, type A, channel 1 and build 2 give the key A-1-2, so each new build gets
        // its own handler.
        val key = "${item.channel.applicationType}-${item.channel.channelId}-${item.build}"

        return synchronized(itemToPluginsUrl) {
            itemToPluginsUrl.computeIfAbsent(key) {
                // Only built here and handed to the handler; each call blocks its thread while
                // fetching a token in a download session, yields null when the repo has no auth,
                // and lets getTokenOrThrow failures propagate.
                val getToken = {
                    plugins.auth?.let {
                        runBlocking {
                            withContext(downloadManager.createSession()) {
                                it.getTokenOrThrow(accountManager).authorizationHeader
                            }
                        }
                    }
                }

                val httpServerContext = httpServer.resisterHandler(key, plugins.baseUrl, getToken)
                val relative = httpServerContext.makeRelativeUrl(plugins.pluginsXmlRelativePath)
                ProxyFeedInfoImpl(
                    relative,
                    httpServerContext,
                    plugins
                )
            }
        }.also {
            // Runs for cache hits as well as new registrations.
            Logger.info("Registered IntelliJ Feed proxy: $it")
        }
    }
}
