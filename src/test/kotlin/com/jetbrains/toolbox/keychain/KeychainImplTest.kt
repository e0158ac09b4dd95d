/*
 * Checks that secrets written through one KeychainImpl persist in the directory and are read back
 * by a second KeychainImpl built over it. The checks cover a plain key, a key under a named
 * service, a reset entry and a key never written.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.selectBackend
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class KeychainImplTest {
    @Test
    fun `a secret written is read back by a new keychain over the same directory`() {
        val dir = Files.createTempDirectory("keychain").toFile()
        val first = KeychainImpl(selectBackend(dir, null))
        first.writeToKeychain("jba", "token-1")
        first.writeToKeychain("jba", "space-token", "Space")
        first.resetInKeychain("old", "Toolbox")

        // The second backend is chosen by passing the first keychain's backend to selectBackend,
        // over the same directory.
        val second = KeychainImpl(selectBackend(dir, first.backend))
        assertEquals("token-1", second.fetchFromKeychain("jba"))
        assertEquals("space-token", second.fetchFromKeychain("jba", "Space"))
        // A reset entry reads back as an empty string, while a key never written reads as null.
        assertEquals("", second.fetchFromKeychain("old"))
        assertNull(second.fetchFromKeychain("missing"))
    }
}
