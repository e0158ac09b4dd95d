/*
 * Looks up the local plugin-repository proxy for an installed feed item.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

interface IntelliJPluginsProxy {
    fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo?
}
