/*
 * Decodes the proc file of a running Fleet. The nested class keeps the file's field names, and the
 * two getters flatten it.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/**
 * What a running Fleet writes to `<caches>/JetBrains/Fleet/proc/<pid>`: the local port on which it
 * takes requests and the secret that a request must carry.
 */
@Serializable
data class ProcData(val java_process_meta: JavaProcessMeta? = null) {
    @Serializable
    data class JavaProcessMeta(val port: Int = 0, val secret: String = "")

    /**
     * A missing meta block reads as port 0 and an empty secret, the same values as the nested
     * class's defaults.
     */
    val port: Int get() = java_process_meta?.port ?: 0
    val secret: String get() = java_process_meta?.secret ?: ""
}
