/*
 * Loads build metadata once from the bundled build.properties and derives display and user-agent
 * strings from it.
 */
package com.jetbrains.toolbox

import java.util.Properties

object Build {
    val isSNAPSHOT: Boolean
    val buildNumber: BuildNumber
    val buildYear: String
    val applicationFullNameVersion: String
    val userAgent: String

    init {
        Build::class.java.getResourceAsStream("/build.properties").use { res ->
            val props = Properties()
            props.load(res)
            // A missing key yields false.
            isSNAPSHOT = props.getProperty("isSnapshot").toBoolean()
            // Falls back to "1.0" when the version property is absent.
            buildNumber = BuildNumber(props.getProperty("version") ?: "1.0")
            buildYear = props.getProperty("buildYear") ?: "unknown"
        }
        applicationFullNameVersion = "JetBrains Toolbox $buildNumber"
        // The os.name system property adds the host platform.
        userAgent = "Toolbox/$buildNumber (${System.getProperty("os.name")})"
    }
}
