/*
 * Lists the kinds of change that can trigger a projects update.
 */
package com.jetbrains.toolbox.datamodel.project

enum class ProjectsUpdateReason {
    PROJECTS_SETTINGS_CHANGED,
    DOMINATING_TOOLS_CHANGED,
    INTELLIJ_PROJECTS_CHANGED,
    VS_PROJECTS_CHANGED,
    SPACE_PROJECTS_CHANGED;
}
