/*
 * A data class wrapping one Long, compared and hashed by that value.
 */
package com.jetbrains.toolbox.interop

data class Pid(val pid: Long)
