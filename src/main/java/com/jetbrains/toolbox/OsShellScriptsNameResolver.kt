/*
 * Declares only signatures: the name lookups may return null, and validation checks a single file
 * name.
 */
package com.jetbrains.toolbox

/**
 * The file names of the shell scripts for installed tools.
 */
interface OsShellScriptsNameResolver {
    fun resolveShellScriptName(item: LocalFeedItem): String?

    fun resolveDefaultShellScriptName(item: LocalFeedItem): String?

    fun validateShellScriptName(fileName: String): Boolean
}
