/*
 * Applies the same delegation to a RemotePatchItem: every property forwards to the wrapped item on
 * each read, with url becoming downloadUrl and size becoming downloadSize.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.RemotePatchItem
import kotlin.jvm.JvmInline

@JvmInline
value class DownloadableRemotePatchItem(private val item: RemotePatchItem) : DownloadableItem {
    override val downloadUrl: String
        get() = item.url

    override val auth: Authenticator?
        get() = item.auth

    override val checksums: List<RemoteChecksum>
        get() = item.checksums

    override val downloadSize: Long
        get() = item.size
}
