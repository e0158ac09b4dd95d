// Stand-in for com.jetbrains.desktop.JBRFileDialog, a class of the JetBrains Runtime JDK that other
// JDKs lack: a plain wrapper over AWT's FileDialog. The folder-picking hint (bit 2) is passed on
// through the "apple.awt.fileDialogForDirectories" property that the stock macOS JDK reads.
package com.jetbrains.desktop

import java.awt.FileDialog

class JBRFileDialog private constructor(private val dialog: FileDialog) {
    var hints: Int = 0
        set(value) {
            field = value
            // Unlike JBR's per-dialog hints, this property is JVM-wide, reaching later dialogs.
            System.setProperty("apple.awt.fileDialogForDirectories", (value and 2 != 0).toString())
        }

    companion object {
        @JvmStatic
        fun get(dialog: FileDialog): JBRFileDialog? = JBRFileDialog(dialog)
    }
}
