/*
 * Clears a keychain entry by writing an empty secret through writeToKeychain.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

fun Keychain.resetInKeychain(
    key: String,
    service: String,
) {
    writeToKeychain(key, "", service)
}
