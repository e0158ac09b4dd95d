/*
 * Contract for tracking onboarding progress as observable state flows, with methods to save the
 * technical step, mark informational steps processed or pending, and reset.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface OnboardingManager {
    val currentTechnicalStep: StateFlow<Int>

    val processedInformationalSteps: StateFlow<List<Int>>

    val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>>

    val technicalOnboardingFinished: StateFlow<Boolean>

    val informationalOnboardingFinished: StateFlow<Boolean>

    fun saveCurrentTechnicalStep(value: Int)

    fun saveProcessedInformationalStep(value: InformationalOnboardingSteps)

    fun registerUnprocessedInformationalStep(value: InformationalOnboardingSteps)

    fun reset()
}
