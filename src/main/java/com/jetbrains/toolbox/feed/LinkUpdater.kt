/*
 * Both updateIfNeeded overloads pass the URL through rewrite. When rewrite returns a new URL, they
 * copy the location or package with that URL and the enterprise authenticator; when it returns
 * null, they hand back the input unchanged.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults

/**
 * While the machine is joined to an enterprise server, links to the public download server are
 * sent through that server (its gateway endpoint) with the enterprise token; otherwise links stay
 * as they are.
 */
class LinkUpdater(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
) {
    private fun rewrite(url: String): String? {
        // Trailing slashes are trimmed so the join never doubles them. Without a solid config
        // there is nothing to rewrite.
        val server = enterpriseConfigManager.solidConfig.value?.tbeServerUrl?.trimEnd('/') ?: return null
        // Keeps the path after the public prefix. With server S, the prefix followed by
        // /idea/a.zip becomes S/idea/a.zip, and any other URL gives null.
        return if (url.startsWith(PUBLIC_DOWNLOADS)) server + url.removePrefix(PUBLIC_DOWNLOADS) else null
    }

    fun updateIfNeeded(location: FeedLocation): FeedLocation {
        val url = rewrite(location.url) ?: return location
        return location.copy(url = url, authenticator = AuthenticatorDefaults.Enterprise)
    }

    fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
        val url = rewrite(item.`package`.url) ?: return item
        return item.copy(`package` = item.`package`.copy(url = url, auth = AuthenticatorDefaults.Enterprise))
    }

    private companion object {
        const val PUBLIC_DOWNLOADS = "https://download.jetbrains.com"
    }
}
