/*
 * JNA structure pairing a count with an attribute pointer; it can also wrap existing native
 * memory.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList: Structure {
  @JvmField var count: Int = 0
  @JvmField var attr: Pointer? = null

  constructor(p: Pointer): super(p)
  constructor(): super()
}
