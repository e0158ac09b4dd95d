/*
 * Function object that builds a LocalChannel from its fixed constructor values; the File given to
 * invoke is ignored, so each call yields the same configuration.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import java.io.File

internal class LocalChannelFactory(
    private val detected: Boolean,
    private val dir: File,
    private val applicationId: String,
    private val channelId: String
) : (File) -> LocalChannel {
    override fun invoke(it: File) = LocalChannel(
        detected,
        dir,
        ApplicationType(applicationId),
        channelId,
        false
    )
}
