/*
 * Enumerates graphics backends with their string names and lists those offered on the current
 * operating system.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OS
import kotlinx.serialization.Serializable

@Serializable
enum class GraphicsApi(
  val skikoName: String,
) {
  Default(""),
  Software("SOFTWARE"),
  OpenGL("OPENGL"),
  Direct3D("DIRECT3D"),
  Metal("METAL");

  companion object {
    val AVAILABLE: List<GraphicsApi> = buildList {
      add(Default)
      if (OS.isWindows) add(Direct3D)
      // Non-Mac systems, Windows included, get OpenGL.
      if (OS.isMac) add(Metal) else add(OpenGL)
      add(Software)
    }
  }
}
