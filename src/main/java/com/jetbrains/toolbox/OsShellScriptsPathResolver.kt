/*
 * Declares only signatures: a default folder and its registration, folder lookups from the
 * settings (one of them nullable), and a path check that returns detailed results.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File

/**
 * Where shell scripts for installed tools go, and whether a folder is fit for them.
 */
interface OsShellScriptsPathResolver {
    val defaultPath: File

    fun addDefaultPath()

    fun getShellLinksFolderOrDefault(setting: SelfSettings): String?

    fun shellScriptsLocation(setting: SelfSettings): String

    fun validateShellPath(absolutePath: String): ShellScriptsPathValidationResults
}
