/*
 * Deserialized profile of the signed-in user, with the name split into first and last.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Reply of Space's /api/http/team-directory/profiles/me.
 */
@Serializable
data class SpaceProfileDetails(val username: String, val name: Name) {
    @Serializable
    data class Name(val firstName: String, val lastName: String)
}
