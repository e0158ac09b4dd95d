/*
 * Implements the registry contract by forwarding each call unchanged to Win32Integration, with no
 * checks, caching or error handling of its own.
 */
package com.jetbrains.toolbox.interop

class Win32RegistryImpl : Win32Registry {

    /**
     * Overrides cannot redeclare defaults, so wow6432 defaults to false through the interface, and
     * the name hkey works in named arguments only when called through this class.
     */
    override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): String? {
        return Win32Integration.readRegValue(hkey, subKey, valueName, wow6432)
    }

    override fun writeValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean) {
        Win32Integration.writeRegValue(hkey, subKey, valueName, value, wow6432)
    }

    /**
     * Both delete forms pass just the hive and path, so no wow6432 view is chosen here.
     */
    override fun deleteKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
        Win32Integration.deleteRegKeyRecursively(hKey, subKey)
    }

    override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) {
        Win32Integration.deleteRegKey(hkey, subKey)
    }

    override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
        Win32Integration.deleteRegValue(hkey, subKey, valueName)
    }

    override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
        return Win32Integration.listRegKeys(hkey, subKey, wow6432)
    }

    override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
        return Win32Integration.listRegValues(hkey, subKey, wow6432)
    }
}
