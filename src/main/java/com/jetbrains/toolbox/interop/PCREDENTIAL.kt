/*
 * A JNA structure whose only field is a nullable pointer named credential.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Structure.FieldOrder

@FieldOrder("credential")
class PCREDENTIAL : Structure() {
  @JvmField var credential: Pointer? = null
}
