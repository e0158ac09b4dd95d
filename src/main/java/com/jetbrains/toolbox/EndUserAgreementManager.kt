/*
 * Exposes the agreement text and whether the user has accepted it.
 */
package com.jetbrains.toolbox

interface EndUserAgreementManager {
    val euaText: String

    var accepted: Boolean
}
