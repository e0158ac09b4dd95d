/*
 * Lists the kinds of repository host a RepoProvider can name.
 */
package com.jetbrains.toolbox.datamodel

enum class RepoType {
    Space,
    GitHub
}
