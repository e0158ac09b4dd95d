/*
 * Wraps a feed Patch as a model value, copying each of its nine fields one to one and exposing
 * only the download size to callers.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.PatchAsserts
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemoteChecksum

/**
 * The primary constructor is private, so every instance comes from a Patch through the secondary
 * constructor, while data-class equality still compares all nine fields.
 */
data class ToolPatch private constructor(
    private val buildNumberFrom: BuildNumber,
    private val buildNumberTo: BuildNumber,
    private val type: PatchFormat,
    private val downloadUrl: String,
    val downloadSize: Long,
    private val checksums: List<RemoteChecksum>,
    private val auth: Authenticator?,
    private val command: List<String>,

    private val asserts: PatchAsserts?
) {
    constructor(patch: Patch) : this(
        patch.buildNumberFrom,
        patch.buildNumberTo,
        patch.type,
        patch.downloadUrl,
        patch.downloadSize,
        patch.checksums,
        patch.auth,
        patch.command,
        patch.asserts
    )
}
