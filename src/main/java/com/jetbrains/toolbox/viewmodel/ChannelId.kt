/*
 * Gives a channel's okio Path its own type, usually inlined with no wrapper object.
 */
package com.jetbrains.toolbox.viewmodel

import okio.Path

@JvmInline
value class ChannelId(val path: Path)
