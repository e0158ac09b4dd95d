/*
 * A JNA structure with one nullable pointer field, credential_attribute, as its whole native
 * layout.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Structure.FieldOrder

@FieldOrder("credential_attribute")
class PCREDENTIAL_ATTRIBUTE : Structure() {
  @JvmField var credential_attribute: Pointer? = null
}
