/*
 * Lists informational onboarding steps, each with a numeric id from 0 to 4 and an onboarding
 * context; all five use Main.
 */
package com.jetbrains.toolbox.manager

enum class InformationalOnboardingSteps(val id: Int, val context: OnboardingContext) {
    AvailableTools(0, OnboardingContext.Main),
    Services(1, OnboardingContext.Main),
    ProjectsDetected(2, OnboardingContext.Main),
    FirstIDEInstalled(3, OnboardingContext.Main),
    SpaceConnected(4, OnboardingContext.Main)
}
