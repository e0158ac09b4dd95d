/*
 * JNA mirror of a native attribute record with tag, length and data pointer, laid out in
 * FieldOrder sequence.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute: Structure, Structure.ByReference {
  @JvmField var tag: Int = 0
  @JvmField var length: Int = 0
  @JvmField var data: Pointer? = null

  constructor(p: Pointer): super(p)
  constructor(): super()
}
