/*
 * Lists the reasons passed to a projects model refresh, from tool changes to forced updates.
 */
package com.jetbrains.toolbox.datamodel.project

enum class ProjectSourceUpdateReason {
    LOCAL_TOOLS_CHANGED,
    REMOTE_TOOLS_CHANGED,
    SPACE_ACCOUNTS_CHANGED,
    FORCED_UPDATE,
    UNKNOWN_REASON,
    PROJECTS_TAB_OPENED,
    LOCAL_TOOLS_EMPTY
}
