package com.jetbrains.toolbox

import java.net.InetSocketAddress
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Proxy authenticator which adds stored credentials for preemptive challenges
 * and otherwise asks the user for credentials for the proxy.
 */
internal class ProxyAuthenticator(
	private val settings: SettingsManager,
	private val credentialsPrompt: (String) -> Unit
) : Authenticator {
	override fun authenticate(route: Route?, response: Response): Request? {
		// OkHttp's preemptive challenge happens before any proxy response, so stored credentials
		// are attached without asking the user.
		if (response.isPreemptive) return addProxyAuthorizationHeader(response.request)
		
		val address = route?.proxy?.address() as? InetSocketAddress
		val host = address?.hostName
		val port = address?.port
		// A real challenge only triggers the prompt; host and port print as "null" when the route
		// has no socket address.
		credentialsPrompt("$host:$port")
		// Returning null gives up this request; credentials entered from the prompt apply only to
		// later requests.
		return null
	}

	/**
	 * Adds the stored proxy credentials, if a username is configured
	 */
	private fun addProxyAuthorizationHeader(request: Request): Request {
		val proxyUsername = settings.settings.value.proxy.auth.username
		// With no configured username the request goes out unchanged rather than with an empty
		// Basic credential.
		if (proxyUsername.isEmpty()) return request

		val credential = Credentials.basic(proxyUsername, settings.proxyPassword)
		return request.newBuilder().header("Proxy-Authorization", credential).build()
	}

	private val Response.isPreemptive: Boolean get() = challenges().any { it.scheme.equals("OkHttp-Preemptive", ignoreCase = true) }
}
