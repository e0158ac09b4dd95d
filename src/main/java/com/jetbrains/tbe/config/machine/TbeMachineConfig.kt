package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

/**
 * Machine-level settings; the trust store list is never null but may be empty, while the logo and
 * authorization may be absent.
 */
interface TbeMachineConfig {
    /**
     * GTW endpoint specific to a company.
     */
    val tbeServerUrl: String

    /**
     * Name of the company.
     */
    val companyName: String

    /**
     * Complete URL to company's logo URL.
     */
    val companyLogoUrl: String?

    /**
     * `Authorization` header value to be set by TBE.
     *
     * For example, 'Basic [BASE64_ENCODED_USER:TOKEN]' or 'Bearer [BEARER_TOKEN]'
     */
    val overriddenAuthorization: String?

    /**
     * List of X509 certificates trusted for HTTPS connections.
     */
    val httpsTrustStore: List<X509Certificate>
}
