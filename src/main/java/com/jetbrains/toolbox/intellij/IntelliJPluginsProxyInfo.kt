/*
 * Local plugins URL paired with the repository description it proxies.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.IntelliJAuthenticatedPluginsRepoInfo

interface IntelliJPluginsProxyInfo {
    val localPluginsUrl: String
    val feedItem: IntelliJAuthenticatedPluginsRepoInfo
}
