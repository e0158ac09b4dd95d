/*
 * JNA structure holding a count and two pointers, laid out in FieldOrder sequence.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("count", "tag", "format")
class SecKeychainAttributeInfo: Structure() {
  @JvmField var count: Int = 0
  @JvmField var tag: Pointer? = null
  @JvmField var format: Pointer? = null
}
