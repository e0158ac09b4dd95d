/*
 * Lists the contexts onboarding can run in; only Main exists.
 */
package com.jetbrains.toolbox.manager

enum class OnboardingContext {
    Main
}
