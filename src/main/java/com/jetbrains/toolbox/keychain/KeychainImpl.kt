/*
 * Wraps a KeychainBackend so that reads and writes run one at a time under one shared
 * ReentrantLock. Backend errors are logged here and never passed on to the caller.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Keychain
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class KeychainImpl(
    private val keyring: KeychainBackend,
) : Keychain {

    override val backend = keyring.name
    private val myLock = ReentrantLock()

    override fun writeToKeychain(
        key: String,
        secret: String,
        service: String,
    ) = myLock.withLock {
        try {
            keyring.setPassword(service, key, secret)
        } catch (e: Throwable) {
            // Any Throwable is caught, so a failed write still returns normally and the caller
            // gets no signal.
            Logger.error(e, "Failed to write key $key to keychain")
        }
    }

    override fun fetchFromKeychain(
        key: String,
        service: String,
    ) = myLock.withLock {
        try {
            keyring.getPassword(service, key)
        } catch (e: Throwable) {
            // Any error is logged and turned into null.
            Logger.info(e, "Key $key not found in keychain: ${e.message}")
            null
        }
    }
}
