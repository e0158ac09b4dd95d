/*
 * Wraps a Command so that generic WithExtraEnv code can read its environment variables and
 * IntelliJ options and add variables. The wrapper never changes the wrapped command. Each addition
 * builds a new wrapper around a modified copy, and unbox returns the resulting command.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.IntelliJOptions

@JvmInline
public value class CommandWithExtraEnv(private val command: Command) : WithExtraEnv<CommandWithExtraEnv> {

    val unbox: Command
        get() = command


    override val additionalEnvironmentVariables: Map<String, String>
        get() = command.additionalEnvironmentVariables

    override val intellijOptions: IntelliJOptions?
        get() = command.intellijOptions

    /**
     * Adding a pair whose key already exists overwrites that variable's value.
     */
    override operator fun plus(env: Pair<String, String>): CommandWithExtraEnv {
        return CommandWithExtraEnv(
            command.copy(
                additionalEnvironmentVariables = command.additionalEnvironmentVariables + env
            )
        )
    }
}
