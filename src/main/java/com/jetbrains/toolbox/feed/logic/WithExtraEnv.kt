/*
 * The self-type bound lets plus take one name/value pair and return the implementing type T, so
 * chained calls keep the concrete type.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.IntelliJOptions

interface WithExtraEnv<T : WithExtraEnv<T>> {
    val additionalEnvironmentVariables: Map<String, String>
    val intellijOptions: IntelliJOptions?
    operator fun plus(pair: Pair<String, String>): T
}
