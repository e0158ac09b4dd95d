/*
 * Loads the agreement HTML from the classpath, takes its version from the first line, and compares
 * that with the version stored in Java preferences to decide acceptance. Accepting stores the
 * version in preferences, and on Windows also in the registry. Declining deletes the registry
 * value on Windows and exits the process with status 1.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import java.io.StringReader
import kotlin.io.buffered
import kotlin.io.use
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

internal class EndUserAgreementManagerImpl(private val keyName: String = "eua_accepted_version") : EndUserAgreementManager {
        /**
         * This is empty when the eua.html resource is missing, and the version then becomes
         * BuildNumber.ZERO.
         */
        override val euaText by lazy {
        Thread.currentThread().contextClassLoader
            .getResourceAsStream("eua.html")
            ?.use { String(it.readAllBytes()) }
            ?: ""
    }

    /**
     * The first line is expected to be an HTML comment marker, so "<!-- 2.1 -->" becomes "2.1".
     */
    private val actualPrivacyPolicyVersion by lazy {
        if (euaText.isEmpty()) {
            BuildNumber.ZERO
        } else {
            // just read till first newline, and pretend this is a BuildNumber
            BuildNumber(StringReader(euaText).use { it.buffered().readLine() }.replace("<!-- ", "").replace(" -->", "").trim())
        }
    }

    private val lastAcceptedPrivacyPolicyVersion get() = BuildNumber(JavaPreferences.read("privacy_policy", keyName) ?: "0")

    /**
     * Only major versions are compared, so a new agreement version that differs only below the
     * major part still counts as accepted.
     */
    override var accepted: Boolean
        get() = BuildNumber(actualPrivacyPolicyVersion.majorVersion()) <= BuildNumber(lastAcceptedPrivacyPolicyVersion.majorVersion())
        set(value) {
            if (value) {
                Logger.info("Privacy Policy accepted, storing on local machine")
                val privacyPolicyVersion = actualPrivacyPolicyVersion.toString()
                JavaPreferences.write("privacy_policy", keyName, privacyPolicyVersion)

                if (OS.isWindows) {
                    Win32Integration.writeRegValue(
                        hkey = Win32Registry.Hive.HKCU,
                        subKey = """SOFTWARE\JetBrains\Platform""",
                        valueName = "JetBrains.Accepted.eua",
                        value = privacyPolicyVersion
                    )
                }
            } else {
                Logger.error("Privacy Policy not accepted! Exiting immediately")
                if (OS.isWindows) {
                    Win32Integration.deleteRegValue(
                        hkey = Win32Registry.Hive.HKCU,
                        subKey = """SOFTWARE\JetBrains\Platform""",
                        valueName = "JetBrains.Accepted.eua"
                    )
                }
                exitProcess(1)
            }
        }

    companion object
}
