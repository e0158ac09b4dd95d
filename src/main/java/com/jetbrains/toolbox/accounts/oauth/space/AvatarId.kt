/*
 * Wraps a Space image id so it is not confused with other strings.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import kotlinx.serialization.Serializable

/**
 * Id of an image stored in Space, fetched from "<instance>/d/<id>".
 */
@Serializable
@JvmInline
value class AvatarId(val value: String) {
    /**
     * Gives the raw id for building the image path.
     */
    override fun toString(): String = value
}
