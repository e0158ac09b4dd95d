/*
 * Lets File values join child names with /, as dir / name.
 */
@file:JvmName("StandardPathsKt")

package com.jetbrains.toolbox

import java.io.File

infix operator fun File.div(path: String) = File(this, path)
