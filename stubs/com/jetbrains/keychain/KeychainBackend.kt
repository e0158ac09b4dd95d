// Stand-in for the maker's com.jetbrains.keychain library (KeychainBackend, selectBackend), which no
// registry serves. The OS secret stores (KWallet, libsecret, macOS Keychain, Windows Credential
// Manager) are hosts this machine lacks, so the one backend keeps secrets in a file under the
// given directory, readable by its owner only.
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.json.Json

interface KeychainBackend {
    val name: String
    fun setPassword(service: String, key: String, secret: String)
    fun getPassword(service: String, key: String): String?
}

/** The file backend is the only one here, so [preferred] (the name stored last time) changes nothing. */
@Suppress("UNUSED_PARAMETER")
fun selectBackend(dir: File, preferred: String?): KeychainBackend = FileKeychainBackend(File(dir, ".keychain.json"))

private class FileKeychainBackend(private val file: File) : KeychainBackend {
    override val name = if (System.getProperty("os.name").startsWith("Linux")) "linux-fallback" else "file-fallback"

    private fun read(): Map<String, Map<String, String>> =
        if (file.exists()) Json.decodeFromString(file.readText()) else emptyMap()

    @Synchronized
    override fun setPassword(service: String, key: String, secret: String) {
        val all = read().toMutableMap()
        all[service] = (all[service] ?: emptyMap()) + (key to secret)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText("")
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        tmp.writeText(Json.encodeToString(all))
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    @Synchronized
    override fun getPassword(service: String, key: String): String? = read()[service]?.get(key)
}
