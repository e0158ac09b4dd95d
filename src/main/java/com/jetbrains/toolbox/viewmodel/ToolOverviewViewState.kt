/*
 * Immutable overview view state for a tool, holding its HTML description, links, best distribution
 * and optional progress.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.feed.ApplicationType

/**
 * The private toolId and bestVersionName still count in equals and hashCode.
 */
data class ToolOverviewViewState(
    private val toolId: ApplicationType,
    val htmlDescription: String,
    val links: List<ToolLinkViewState>,
    private val bestVersionName: String,
    val bestDistribution: DistributionId,
    val progress: ActionProgress?
)
