/*
 * Mirrors one native credential attribute for JNA in the listed field order; its ByReference
 * subclass lets a parent structure hold it as a pointer.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Structure.FieldOrder

@FieldOrder("Keyword", "Flags", "ValueSize", "Value")
internal sealed class CREDENTIAL_ATTRIBUTE : Structure() {
    @JvmField var Keyword: String? = null
    @JvmField var Flags: Int = 0
    @JvmField var ValueSize: Int = 0
    @JvmField var Value: Pointer? = null
    internal class ByReference : CREDENTIAL_ATTRIBUTE(), Structure.ByReference
}
