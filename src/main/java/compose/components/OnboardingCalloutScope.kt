package compose.components

/** Interface for the scope provided to onboarding callouts. */
interface OnboardingCalloutScope {
    /**
     * Saves the onboarding step.
     */
    fun saveStep()
}
