/*
 * Answers launch options from the raw argument array. Flags count if present anywhere, and valued
 * options read the element right after the first occurrence of their name through one private
 * helper with an optional converter. Absent values fall back to null, an empty string or zero.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import java.util.Locale

class CommandLine(val arguments: Array<String>) {
    fun isDebug() = "--debug" in arguments

    /**
     * Also true when a complete enterprise auth request is present, even without the flag.
     */
    fun isMinimize() = "--minimize" in arguments || enterpriseAuthRequest != null

    fun isUpdateFailed() = "--update-failed" in arguments

    fun isUninstallMode() = "--uninstall" in arguments

    fun isInstallMode() = "--install" in arguments

    fun isIntegrateIntoSystem() = "--integrate-into-system" in arguments

    fun getInstallTarget() = arguments.getArgumentValue("--install-target") ?: ""

    /**
     * Yields 0 when the option or its value is missing; a non-numeric value makes toLong throw
     * NumberFormatException.
     */
    fun getWaitForPid(): Long = arguments.getArgumentValue("--wait-for-pid") { it?.toLong() } ?: 0L

    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
        get() {
            // Any of the three options missing yields null, so a partial set never builds a
            // request.
            val token = arguments.getArgumentValue("--enterprise-auth-token") ?: return null
            val callbackUrl = arguments.getArgumentValue("--enterprise-auth-callback") ?: return null
            val callbackToken = arguments.getArgumentValue("--enterprise-auth-callback-token") ?: return null
            return EnterpriseIntelliJAuthRequest(token, callbackUrl, callbackToken)
        }

    val graphicsApi: GraphicsApi?
        get() {
            val cli = "--graphics-api"
            return arguments.getArgumentValue(cli) { it ->
                val ret = GraphicsApi.AVAILABLE.firstOrNull { graphicsApi ->
                    graphicsApi.name.lowercase(Locale.ROOT) == it?.lowercase(Locale.ROOT)
                }

                // Names are compared ignoring case. An unmatched value is printed together with
                // the valid names, and null is returned.
                if (it != null && ret == null) {
                    // Report invalid values and ignore them.
                    println("Ignoring invalid $cli value: $it")
                    println("Valid values are:")
                    GraphicsApi.AVAILABLE.forEach { graphicsApi -> println("  ${graphicsApi.name}") }
                }
                return@getArgumentValue ret
            }
        }

    private fun Array<String>.getArgumentValue(arg: String): String? {
        return getArgumentValue(arg) { it }
    }

    private fun <T> Array<String>.getArgumentValue(arg: String, convert: (String?) -> T): T? {
        val idx = indexOf(arg)
        // A value element must follow, so idx must be below size - 1; the -1 from indexOf also
        // fails this range. Example: with size 3 and the option at index 2, the result is null.
        // The next element is taken as is, even if it is another flag.
        return if (idx in 0 until size - 1) {
            convert(this[idx + 1])
        } else {
            null
        }
    }
}
