/*
 * Stored Toolbox Enterprise account, tied to its server URL, which can be built from the server's
 * user details reply.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
@SerialName("enterprise-account")
data class ToolboxEnterpriseAccount(
    override val id: String,
    val name: String,
    val email: String? = null,
    val tbeServerUrl: String,
    override val lastRefreshedAt: Long? = null,
    override val refreshExpiresIn: Long? = null,
) : Account() {
    /**
     * The display name is the plain name, with no separate full name.
     */
    override val fullName: String get() = name

    companion object {
        /**
         * Reads the server's /api/users/me reply: id, name and an optional email.
         */
        fun fromUserDetails(json: String, baseUrl: String): ToolboxEnterpriseAccount {
            // Throws when the reply is not a JSON object.
            val me: JsonObject = Json.parseToJsonElement(json).jsonObject
            // A missing field or JSON null gives null. A nested object or array throws.
            fun field(name: String) = me[name]?.jsonPrimitive?.contentOrNull
            // For example, {"id":"u1"} gives id "u1", name "" and email null. A reply without an
            // id throws IllegalStateException.
            return ToolboxEnterpriseAccount(
                id = field("id") ?: error("No user id in the user details"),
                name = field("name").orEmpty(),
                email = field("email"),
                tbeServerUrl = baseUrl,
            )
        }
    }
}
