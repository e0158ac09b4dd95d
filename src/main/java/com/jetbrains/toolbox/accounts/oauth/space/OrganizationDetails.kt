/*
 * Pairs an organization's name with an optional logo given as a DataUrl.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.feed.DataUrl

/**
 * The logo is null when no icon content is available.
 */
data class OrganizationDetails(
    val name: String,
    val logoIconContent: DataUrl?
)
