// Part of the stand-in servers (see StandIns.kt): a plain sign-in stand-in for the OAuth servers of
// JetBrains Account (www.jetbrains.com/config/JetBrainsAccount.xml, oauth.account.jetbrains.com
// /oauth2/auth and /oauth2/token, the manual callback page on account.jetbrains.com), the
// enterprise server (/api/login, /api/login/token, /api/login/refresh) and Space (/oauth/auth,
// /oauth/token). The authorize page asks for an e-mail address and redirects to the program's
// callback with a one-time code; the token endpoint checks the PKCE verifier and issues an access
// token, a refresh token and a signed id token with the user's id and e-mail.
package standin

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SignIn(private val signingKey: PrivateKey) {
    private class Grant(val email: String, val challenge: String?, val method: String?)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    val accessTokens = ConcurrentHashMap<String, String>()

    fun jbaConfig() = """<?xml version="1.0" encoding="UTF-8"?>
        |<config><authEndpoint>https://oauth.account.jetbrains.com/oauth2/auth</authEndpoint>
        |<tokenEndpoint>https://oauth.account.jetbrains.com/oauth2/token</tokenEndpoint></config>""".trimMargin()

    /** The authorize step: a form first, then a redirect to the callback with a code. */
    fun authorize(path: String, query: Map<String, String>): Pair<String?, String> {
        val email = query["email"]
        if (email.isNullOrBlank()) {
            val hidden = query.entries.joinToString("") { (k, v) -> """<input type="hidden" name="${html(k)}" value="${html(v)}">""" }
            return null to """<html><body><h3>Stand-in sign-in</h3><form method="get" action="$path">$hidden
                |E-mail: <input name="email" value="user@example.test"> <button type="submit">Sign in</button></form></body></html>""".trimMargin()
        }
        val code = UUID.randomUUID().toString()
        val challengeName = if (path == "/api/login") "challenge" else "code_challenge"
        // the enterprise login sends an S256 challenge without naming the method
        val method = query["code_challenge_method"] ?: if (path == "/api/login") "S256" else null
        // Every e-mail typed in gets a code, with no password. The code has no expiry and ends
        // only when token uses it, unlike OAuth 2.0, whose codes are short-lived.
        codes[code] = Grant(email, query[challengeName], method)
        val callback = query["redirect_uri"] ?: if (path == "/api/login") "jetbrains://toolbox/enterprise/auth" else "jetbrains://toolbox/jba/auth"
        val separator = if ('?' in callback) "&" else "?"
        return "$callback${separator}code=${enc(code)}&state=${enc(query["state"].orEmpty())}" to ""
    }

    /** The token step, for a code (with its PKCE verifier) or a refresh token; null when refused. */
    fun token(params: Map<String, String>): JsonObject? {
        val email = params["code"]?.let { code ->
            val grant = codes.remove(code) ?: return null
            val verifier = params["code_verifier"] ?: params["verifier"]
            if (grant.challenge != null) {
                val expected = if (grant.method == "S256") b64(MessageDigest.getInstance("SHA-256").digest(verifier.orEmpty().toByteArray())) else verifier
                if (expected != grant.challenge) return null
            }
            grant.email
        } ?: params["refresh_token"]?.let { refreshTokens.remove(it) } ?: return null
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        // Access tokens stay valid for the life of the process, although the reply below gives
        // expires_in as 3600 seconds.
        accessTokens[access] = email
        refreshTokens[refresh] = email
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("refresh_expires_in", 30L * 86400)
            put("id_token", idToken(email))
        }
    }

    fun userId(email: String) = "u" + MessageDigest.getInstance("SHA-256").digest(email.toByteArray()).take(6).joinToString("") { "%02x".format(it) }

    private fun idToken(email: String): String {
        val header = b64("""{"alg":"RS256","typ":"JWT"}""".toByteArray())
        val now = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
            put("sub", userId(email)); put("email", email); put("preferred_username", email.substringBefore('@'))
            put("name", email.substringBefore('@')); put("iat", now); put("exp", now + 3600)
        }
        val payload = b64(claims.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(signingKey); update("$header.$payload".toByteArray()); sign() }
        return "$header.$payload.${b64(signature)}"
    }

    companion object {
        fun params(body: String, contentType: String?): Map<String, String> =
            if (contentType?.contains("json") == true) {
                (Json.parseToJsonElement(body) as JsonObject).mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }
            } else {
                body.split('&').filter { '=' in it }.associate { it.substringBefore('=').dec() to it.substringAfter('=').dec() }
            }

        private fun String.dec() = java.net.URLDecoder.decode(this, Charsets.UTF_8)
        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun html(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
    }
}
