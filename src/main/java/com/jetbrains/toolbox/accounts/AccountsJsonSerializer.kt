/*
 * Reads and writes the accounts data as a JSON object holding an "accounts" array, and works only
 * through the kotlinx.serialization Json encoder and decoder. Decoding first checks the shape,
 * then decodes each array element on its own through tryToDeserializeAccount, so a malformed
 * account is logged and dropped while the others still load. Encoding writes the whole list back
 * with the standard Account list serializer under the same key.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.tinylog.kotlin.Logger

internal object AccountsJsonSerializer : KSerializer<AccountsJson> {

  override val descriptor: SerialDescriptor =
    buildClassSerialDescriptor("com.jetbrains.toolbox.account.AccountsJson")

  override fun deserialize(decoder: Decoder): AccountsJson {
    if (decoder !is JsonDecoder) {
      throw SerializationException("This class can be loaded only by Json")
    }
    val jsonObject = decoder.decodeJsonElement() as? JsonObject
          ?: throw SerializationException("Expected JsonObject")
    // A missing "accounts" key or a value that is not an array gives null here, which becomes an
    // empty list rather than an error.
    val accountsJsonArray = jsonObject["accounts"] as? JsonArray
    // Accounts that fail to deserialize are skipped instead of failing the whole list
    val deserializedAccount = accountsJsonArray?.mapNotNull { tryToDeserializeAccount(it) }

    return AccountsJson(deserializedAccount ?: listOf())
  }

  /**
   * Catches any Throwable from decoding, logs the raw element with the message, and returns null
   * so mapNotNull leaves it out.
   */
  private fun tryToDeserializeAccount(account: JsonElement): Account? {
    try {
      return jsonx.decodeFromJsonElement<Account>(account)
    } catch (t: Throwable) {
      Logger.warn("Could not deserialize account: $account, failed with error: ${t.message}")
    }
    return null
  }

  override fun serialize(encoder: Encoder, value: AccountsJson) {
    if (encoder !is JsonEncoder) {
      throw SerializationException("This class can be saved only by Json")
    }
    val result = JsonObject(
      mapOf("accounts" to jsonx.encodeToJsonElement(ListSerializer(Account.serializer()), value.accounts))
    )
    encoder.encodeJsonElement(result)
  }
}
