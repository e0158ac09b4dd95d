/*
 * Exposes parts of the stored onboarding record as state flows derived from the storage flow, and
 * writes changes back by replacing that record in storage. Informational steps that are registered
 * but not yet processed are kept only in memory and are lost on restart.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Onboarding progress kept in the storage file (Storage.onboarding), so it survives restarts.
 */
class OnboardingManagerImpl(private val storage: StorageManager) : OnboardingManager, CoroutineScope {
    /**
     * SupervisorJob keeps one failing collector from cancelling the other flows.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.Default

    /**
     * The initial value is read at once, so each flow is correct right after construction; later
     * values follow storage through a coroutine.
     */
    private fun <T> onboarding(get: (Onboarding) -> T): StateFlow<T> =
        storage.storage.map { get(it.onboarding) }.stateIn(this, SharingStarted.Eagerly, get(storage.storage.value.onboarding))

    override val currentTechnicalStep = onboarding { it.currentTechnicalStep }
    override val processedInformationalSteps = onboarding { it.processedInformationalSteps }
    override val technicalOnboardingFinished = onboarding { it.isTechnicalOnboardingFinished }
    override val informationalOnboardingFinished = onboarding { it.isInformationalOnboardingFinished }

    private val unprocessed = MutableStateFlow<Set<InformationalOnboardingSteps>>(emptySet())
    override val unprocessedInformationalSteps = unprocessed.asStateFlow()

    private fun save(change: (Onboarding) -> Onboarding) =
        storage.storage.update { it.copy(onboarding = change(it.onboarding)) }

    override fun saveCurrentTechnicalStep(value: Int) = save { it.copy(currentTechnicalStep = value) }

    override fun saveProcessedInformationalStep(value: InformationalOnboardingSteps) {
        // An id that is already processed is not added again, which leaves storage unchanged.
        save { if (value.id in it.processedInformationalSteps) it else it.copy(processedInformationalSteps = it.processedInformationalSteps + value.id) }
        unprocessed.update { it - value }
    }

    override fun registerUnprocessedInformationalStep(value: InformationalOnboardingSteps) {
        // Reads the derived flow, which can trail a save made moments earlier.
        if (value.id !in processedInformationalSteps.value) unprocessed.update { it + value }
    }

    override fun reset() {
        save { Onboarding.Empty }
        // Cleared after storage, so both start out empty.
        unprocessed.value = emptySet()
    }
}
