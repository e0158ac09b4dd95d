/*
 * Expands a command's argument templates by substituting each mapping key with its value.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Command

public fun Command.getArguments(mappings: Map<String, String>): List<String> =
    arguments.map { item ->
        var arg = item
        // Replacements run one after another on the partly substituted string, in map iteration
        // order, so for mappings {"$A" to "x"} the argument "$A/bin" becomes "x/bin".
        mappings.forEach { (key, value) ->
            arg = arg.replace(key, value)
        }
        arg
    }
