package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.oauth.space.AvatarId
import kotlinx.serialization.Serializable

/**
 * Reply of Space's /api/http/organization.
 */
@Serializable
data class SpaceOrganizationDetails(val name: String, val logoId: AvatarId? = null)
