/*
 * Function object that returns a file's name, without its directory path, as a CharSequence.
 */
package com.jetbrains.toolbox

import java.io.File

private object FileNameSelector : (File) -> CharSequence {
	override fun invoke(it: File) = it.name
}
