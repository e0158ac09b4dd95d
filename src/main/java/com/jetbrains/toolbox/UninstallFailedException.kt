/*
 * A Throwable subclass whose nullable message goes straight to the base constructor.
 */
package com.jetbrains.toolbox

class UninstallFailedException(override val message: String?) : Throwable(message)
