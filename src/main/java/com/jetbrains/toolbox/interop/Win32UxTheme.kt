/*
 * JNA mapping of UxTheme types. MARGINS fields must follow the FieldOrder shown, which gives the
 * native layout.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Structure

/**
 * Types of UxTheme.h that the Win32 calls here take.
 */
interface Win32UxTheme {
  /**
   * Widths of the window borders that the frame extends into the client area.
   */
  @Structure.FieldOrder("cxLeftWidth", "cxRightWidth", "cyTopHeight", "cyBottomHeight")
  class MARGINS : Structure() {
    /**
     * All margins start at 0, so callers set only the sides they need.
     */
    @JvmField var cxLeftWidth: Int = 0
    @JvmField var cxRightWidth: Int = 0
    @JvmField var cyTopHeight: Int = 0
    @JvmField var cyBottomHeight: Int = 0
  }
}
