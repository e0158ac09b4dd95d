/*
 * Declares the registry contract: reading, writing and listing values and subkeys under a hive and
 * subkey path, and deleting keys or values.
 */
package com.jetbrains.toolbox.interop

interface Win32Registry {
    enum class Hive {
        HKLM,
        HKCU
    }

    /**
     * Only read, write and list accept wow6432, defaulting to false.
     */
    fun readValue(hive: Hive, subKey: String, valueName: String, wow6432: Boolean = false): String?

    fun writeValue(hive: Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false)

    fun deleteKeyRecursively(hive: Hive, subKey: String)

    fun deleteKey(hive: Hive, subKey: String)

    fun deleteValue(hive: Hive, subKey: String, valueName: String)

    fun listKeys(hive: Hive, subKey: String, wow6432: Boolean = false): List<String>

    fun listValues(hive: Hive, subKey: String, wow6432: Boolean = false): List<String>
}
