/*
 * Describes a certificate by subject, issuer, validity dates and SHA-256 fingerprint, under an id.
 */
package com.jetbrains.toolbox

data class CertificateTrustRequest(
    val id: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String
)
