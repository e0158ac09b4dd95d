/*
 * Adds a download location and optional authenticator to checksum and size data.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator

interface DownloadableItem : RemoteSignatureItem {
    val downloadUrl: String
    val auth: Authenticator?
}
