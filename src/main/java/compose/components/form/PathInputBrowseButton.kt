/*
 * Draws a link-styled button that opens a folder picker suited to the running operating system and
 * reports a newly chosen folder through setNewPath. Linux uses a Swing JFileChooser, Windows a
 * native call with the window handle as owner, and macOS the window's file dialog. On any other
 * system the click does nothing. Each branch calls setNewPath only when the chosen path differs
 * from the text field's current value.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.desktop.JBRFileDialog
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import compose.components.LinkButton
import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager
import org.tinylog.kotlin.Logger

@Composable
internal fun AnimatedVisibilityScope.PathInputBrowseButton(
    filePickerLabel: String,
    setNewPath: (String) -> Unit,
    path: String,
    pathState: MutableState<TextFieldValue>
) {
    val window = LocalApplicationWindow.current
    LinkButton(
        filePickerLabel,
        {
            window.preventWindowFocusLoss {
                if (OS.isLinux) {
                    try {
                        // The system look and feel is set before the chooser is built; if that
                        // fails, the error is only logged at debug level and the chooser opens
                        // anyway.
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
                    } catch (ex: Throwable) {
                        Logger.debug(ex)
                    }
                    val fileChooser = JFileChooser()
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY)
                    // The start folder comes from path, while the check below compares against the
                    // field's text.
                    fileChooser.setCurrentDirectory(File(path))
                    // Cancelling, or approving the folder already in the field, leaves the state
                    // untouched.
                    if (fileChooser.showOpenDialog(window.window) == JFileChooser.APPROVE_OPTION &&
                        pathState.value.text != fileChooser.selectedFile.absolutePath
                    ) {
                        setNewPath(fileChooser.selectedFile.absolutePath)
                    }
                } else if (OS.isWindows) {
                    // The field text serves as both the start folder and the baseline, and the
                    // native result is turned into a String before the comparison.
                    val selected = NativeInteropWin32.INSTANCE.selectFolder(
                        WinDef.HWND(Pointer.createConstant(window.handle)),
                        WString(pathState.value.text)
                    ).toString()
                    if (selected != pathState.value.text) {
                        setNewPath(selected)
                    }
                } else if (OS.isMac) {
                    val dialog = window.createFileDialog()
                    dialog.setFile(path)
                    val jbrFileDialog = JBRFileDialog.get(dialog)
                    if (jbrFileDialog != null) {
                        // let the native dialog pick folders
                        jbrFileDialog.hints = jbrFileDialog.hints or 2
                    }

                    dialog.setVisible(true)
                    // A null file name means the dialog closed without a choice.
                    if (dialog.getFile() != null) {
                        // For example, directory /Users/a and file notes.txt give
                        // /Users/a/notes.txt, which the step below reduces to /Users/a.
                        var selectedFile = File(dialog.getDirectory(), dialog.getFile())
                        // a picked file stands for the folder that holds it
                        if (!selectedFile.isDirectory) {
                            selectedFile = selectedFile.parentFile
                        }

                        val selectedDirectory = selectedFile.absolutePath
                        if (selectedDirectory != pathState.value.text) {
                            setNewPath(selectedDirectory)
                        }
                    }
                }
            }
        }
    )
}
