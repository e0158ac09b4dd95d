/*
 * Serializable onboarding progress. The defaults mark technical onboarding done and every
 * informational step except Services processed, while Empty starts at step 0 with only Services
 * processed.
 */
package com.jetbrains.toolbox.manager

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val currentTechnicalStep: Int = TechnicalOnboardingSteps.values().size,
    val processedInformationalSteps: List<Int> = InformationalOnboardingSteps.values().
        filterNot { it == InformationalOnboardingSteps.Services }.map { it.id }
) {
    val isTechnicalOnboardingFinished: Boolean
        get() = currentTechnicalStep >= TechnicalOnboardingSteps.values().size

    val isInformationalOnboardingFinished: Boolean
        get() = processedInformationalSteps.size == InformationalOnboardingSteps.values().size

    companion object {
        val Empty = Onboarding(
            currentTechnicalStep = 0,
            processedInformationalSteps = listOf(
                InformationalOnboardingSteps.Services.id,
            )
        )
    }
}
