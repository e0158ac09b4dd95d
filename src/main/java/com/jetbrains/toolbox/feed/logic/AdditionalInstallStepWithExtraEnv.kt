/*
 * Wraps an AdditionalInstallStep so that generic WithExtraEnv code can read its environment
 * variables and IntelliJ options and add variables. The wrapper never changes the wrapped step.
 * Each addition builds a new wrapper around a modified copy, and unbox returns the step that
 * results.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.IntelliJOptions

@JvmInline
public value class AdditionalInstallStepWithExtraEnv(
    private val step: AdditionalInstallStep
) : WithExtraEnv<AdditionalInstallStepWithExtraEnv> {

    val unbox: AdditionalInstallStep
        get() = step


    override val additionalEnvironmentVariables: Map<String, String>
        get() = step.additionalEnvironmentVariables

    override val intellijOptions: IntelliJOptions?
        get() = step.intellijOptions

    /**
     * The map plus pair replaces an existing key: adding "A" to "2" to {"A" to "1"} yields {"A" to
     * "2"}.
     */
    override operator fun plus(env: Pair<String, String>): AdditionalInstallStepWithExtraEnv {
        return AdditionalInstallStepWithExtraEnv(
            step.copy(
                additionalEnvironmentVariables = step.additionalEnvironmentVariables + env
            )
        )
    }
}
