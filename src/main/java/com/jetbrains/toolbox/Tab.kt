/*
 * Serializable choice among three tabs: tools, projects and services.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
enum class Tab {
  Tools, Projects, Services
}
