/*
 * Exposes an AssertChecksum as a RemoteSignatureItem by passing its size and checksum list through
 * unchanged.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.AssertChecksum
import com.jetbrains.toolbox.feed.RemoteChecksum

@JvmInline
public value class AssertChecksumItem(
    private val checksum: AssertChecksum
) : RemoteSignatureItem {

    /**
     * The download size comes directly from the checksum's size field.
     */
    override val downloadSize: Long
        get() = checksum.size

    override val checksums: List<RemoteChecksum>
        get() = checksum.checksums
}
