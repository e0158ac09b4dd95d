/*
 * Fetches Space profile and organization details over HTTP with the token's authorization header,
 * using the HTTP session from the calling coroutine's context. Both public calls go through
 * requestDetails, which checks the response and decodes JSON. The organization call may then
 * download the logo and embed it as a base64 data URL. Any failed step throws
 * IllegalStateException.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.session
import java.util.Base64
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {
    suspend fun provideProfileDetails(token: OAuthSecureToken, baseUrl: String): SpaceProfileDetails {
        // The escaped dollar sign keeps Kotlin from templating, so the query asks only for the
        // username and name fields.
        return requestDetails(
            token,
            "$baseUrl/api/http/team-directory/profiles/me?\$fields=username,name",
            SpaceProfileDetails.serializer()
        )
    }

    suspend fun provideOrganizationDetails(token: OAuthSecureToken, baseUrl: String): OrganizationDetails {
        val organizationDetails = requestDetails(
            token,
            "$baseUrl/api/http/organization?\$fields=logoId,name",
            SpaceOrganizationDetails.serializer()
        )

        // The logo is requested only when the organization has a logoId; otherwise the logo stays
        // null.
        val logoIconContent = organizationDetails.logoId?.let {
            requestOrganizationLogo(token, baseUrl, it)
        }

        return OrganizationDetails(organizationDetails.name, logoIconContent)
    }

    private suspend fun <D> requestDetails(
        token: OAuthSecureToken,
        url: String,
        deserializer: DeserializationStrategy<D>
    ): D {
        val httpSession = coroutineScope { coroutineContext.session }
        val (response, body) = httpSession.getAsync(
            url,
            5242880L,
            null,
            token.authorizationHeader
        )
        // Any unsuccessful response throws, with the URL and the result's message.
        if (!response.isSuccessful) {
            error("Failed to fetch user details by url: $url error: ${response.retrieveMessage()}")
        }
        // The body bytes are read as UTF-8 before JSON decoding with jsonx.
        return jsonx.decodeFromString(deserializer, body.toString(Charsets.UTF_8))
    }

    private suspend fun requestOrganizationLogo(
        token: OAuthSecureToken,
        baseUrl: String,
        logoId: AvatarId,
    ): DataUrl {
        val httpSession = coroutineScope { coroutineContext.session }
        val url = "$baseUrl/d/$logoId"
        val (response, body) = httpSession.getAsync(
            url,
            5242880L,
            null,
            token.authorizationHeader
        )

        // Only a Downloaded result passes, and the smart cast gives access to contentType below.
        if (response !is DownloadResult.Downloaded) {
            error("Failed to fetch logo by url: $url error: ${response.retrieveMessage()}")
        }

        // An HTML reply counts as a failed download, while a null content type passes this check.
        check(response.contentType?.contains("text/html") != true) {
            "Failed to fetch logo by url: $url, possibly is not authorized in space"
        }

        val encodedBody = Base64.getEncoder().encode(body)
        // For example, a reply of type image/png becomes data:image/png;base64, followed by the
        // encoded bytes.
        return DataUrl("data:${response.contentType};base64,${String(encodedBody, Charsets.UTF_8)}")
    }


    /**
     * NotConnected and Failed report their error field; any other result falls back to toString.
     */
    private fun DownloadResult.retrieveMessage() = when (this) {
        is DownloadResult.NotConnected -> error
        is DownloadResult.Failed -> error
        else -> toString()
    }
}
