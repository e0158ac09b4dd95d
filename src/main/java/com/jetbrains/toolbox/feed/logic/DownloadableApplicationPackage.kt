/*
 * Exposes an ApplicationPackage as a DownloadableItem: each property reads straight from the
 * wrapped package on every access, with url becoming downloadUrl and size becoming downloadSize,
 * and nothing is cached.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.RemoteChecksum
import kotlin.jvm.JvmInline

@JvmInline
value class DownloadableApplicationPackage(private val `package`: ApplicationPackage) : DownloadableItem {
    override val downloadUrl: String
        get() = `package`.url

    override val auth: Authenticator?
        get() = `package`.auth

    override val checksums: List<RemoteChecksum>
        get() = `package`.checksums

    override val downloadSize: Long
        get() = `package`.size
}
