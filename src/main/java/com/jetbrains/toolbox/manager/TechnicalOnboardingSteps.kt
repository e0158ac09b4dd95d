/*
 * Names the three technical onboarding steps, each holding a private position counted from zero.
 */
package com.jetbrains.toolbox.manager

enum class TechnicalOnboardingSteps(private val index: Int) {
    Welcome(0),
    EndUserAgreement(1),
    Configure(2)
}
