package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.datamodel.jsonx

import java.util.Base64

import kotlin.text.Charsets

fun parseOIDCToken(jetBrainsAccountSecureToken: JetBrainsAccountSecureToken): JetBrainsAccountOIDCToken {
  // A JWT has exactly three dot-separated parts: header, payload, signature.
  val parts = jetBrainsAccountSecureToken.idToken.split('.')
  if (parts.size != 3) {
    throw AuthorizationRejectionException("Incorrect id_token format")
  }

  // Only the payload is decoded, with the URL-safe Base64 alphabet; the signature is not checked
  // here.
  return jsonx.decodeFromString(
    JetBrainsAccountOIDCToken.serializer(),
    Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8),
  )
}
