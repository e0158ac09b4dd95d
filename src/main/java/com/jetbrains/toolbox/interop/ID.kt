/*
 * Holds an Objective-C reference in a JNA NativeLong. The default value is 0, the nil reference.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.NativeLong

/**
 * An Objective-C object or class reference (`id`), as the runtime calls return it.
 */
class ID @JvmOverloads constructor(peer: Long = 0) : NativeLong(peer) {
  /**
   * These narrowing conversions keep only the low bits of the long.
   */
  override fun toByte(): Byte = toLong().toByte()

  override fun toShort(): Short = toLong().toShort()
}
