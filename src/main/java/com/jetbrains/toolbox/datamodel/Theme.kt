/*
 * Color theme choices; UISettings defaults to System.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class Theme { System, Light, Dark }
