/*
 * Mirrors a native credential record as a JNA structure whose public fields map native memory;
 * passing a pointer fills them at once.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Structure.FieldOrder
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase.FILETIME

/**
 * JNA lays out fields in this listed order, so it must match the native record.
 */
@FieldOrder("Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize",
            "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName")
internal class CREDENTIAL(p: Pointer? = null): Structure(p) {
    @JvmField var Flags: Int = 0
    @JvmField var Type: Int = 0
    @JvmField var TargetName: WString? = null
    @JvmField var Comment: WString? = null
    @JvmField var LastWritten: FILETIME? = null
    @JvmField var CredentialBlobSize: Int = 0
    @JvmField var CredentialBlob: Pointer? = null
    @JvmField var Persist: Int = 0
    @JvmField var AttributeCount: Int = 0
    @JvmField var Attributes: CREDENTIAL_ATTRIBUTE.ByReference? = null
    @JvmField var TargetAlias: String? = null
    @JvmField var UserName: WString? = null

    init {
        // Without a pointer, the fields keep their defaults.
        if (p != null) read()
    }
}
