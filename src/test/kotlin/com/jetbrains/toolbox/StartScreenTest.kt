/*
 * Drives OnboardingManagerImpl over a StorageManagerImpl backed by a temporary file. The first
 * test marks every technical step done, waits for the finished flag, forces the storage to disk,
 * and checks that a fresh pair of managers reads the flag back. The second test checks that
 * informational steps are listed as unprocessed until saved as processed, and that registering
 * them again does not bring them back.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.TechnicalOnboardingSteps
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The window starts on onboarding until its technical steps are done, and on the main screen on later starts. */
class StartScreenTest {
    @Test
    fun onboardingOnAFreshStartThenTheMainScreenOnTheNext() = runBlocking {
        val file = Files.createTempDirectory("start").resolve(".storage.json").toFile()
        val storage = StorageManagerImpl(file)
        val onboarding = OnboardingManagerImpl(storage)
        assertFalse(onboarding.technicalOnboardingFinished.value)

        // The test treats saving a step number equal to the count of technical steps as finishing
        // technical onboarding.
        onboarding.saveCurrentTechnicalStep(TechnicalOnboardingSteps.values().size)
        // first { it } suspends until the flag turns true, for up to 60 seconds.
        withTimeout(60_000) { onboarding.technicalOnboardingFinished.first { it } }
        // stop the background saver and let a write in progress end before saving and reading back
        storage.coroutineContext.job.cancelAndJoin()
        storage.saveStorage()

        // A new storage and onboarding manager on the same file stand in for the next start.
        val next = OnboardingManagerImpl(StorageManagerImpl(file))
        assertTrue(next.technicalOnboardingFinished.value)
    }

    @Test
    fun informationalStepsAreShownUntilProcessed() = runBlocking {
        val onboarding = OnboardingManagerImpl(StorageManagerImpl(Files.createTempDirectory("start").resolve(".storage.json").toFile()))
        onboarding.registerUnprocessedInformationalStep(InformationalOnboardingSteps.AvailableTools)
        assertEquals(setOf(InformationalOnboardingSteps.AvailableTools), onboarding.unprocessedInformationalSteps.value)

        onboarding.saveProcessedInformationalStep(InformationalOnboardingSteps.AvailableTools)
        assertEquals(emptySet(), onboarding.unprocessedInformationalSteps.value)
        // Waiting until the processed set holds the step makes the re-register check below
        // meaningful.
        withTimeout(60_000) { onboarding.processedInformationalSteps.first { InformationalOnboardingSteps.AvailableTools.id in it } }
        // already processed: registering it again does not bring it back
        onboarding.registerUnprocessedInformationalStep(InformationalOnboardingSteps.AvailableTools)
        assertEquals(emptySet(), onboarding.unprocessedInformationalSteps.value)
    }
}
