/*
 * Checksum list and size that describe a remote item's downloadable content.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.RemoteChecksum

interface RemoteSignatureItem {
    val checksums: List<RemoteChecksum>
    val downloadSize: Long
}
