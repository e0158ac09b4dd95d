package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Licensing block of a feed entry; nothing in the program reads its content.
 */
@Serializable
class RemoteFeedItemLicensing
