package com.jetbrains.toolbox

/**
 * Locations and names of the shell scripts that launch installed tools.
 */
interface OsShellScriptsManager : OsShellScriptsPathResolver, OsShellScriptsNameResolver
