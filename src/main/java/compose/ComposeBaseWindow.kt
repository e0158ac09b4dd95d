/*
 * Puts a Compose window and a Compose dialog behind one sealed interface, so callers can set
 * title, icon, size, location, close operation and content without knowing which kind they hold.
 * Each variant is a value class around its AWT window that forwards every call to it and reads the
 * handle and render API from the window on each access. A dialog built from analytics is owned by
 * the Swing shared owner frame, which is fetched by reflection. If that lookup or call fails, the
 * dialog gets no owner and a warning is logged.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package compose

import androidx.compose.ui.ExperimentalComposeUiApi

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.window.WindowScope
import java.awt.Image
import java.awt.Window
import java.lang.reflect.Method
import javax.swing.SwingUtilities
import kotlin.jvm.JvmInline
import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.SkiaLayerAnalytics
import org.tinylog.kotlin.Logger

@Suppress("DEPRECATION")
sealed interface ComposeBaseWindow {
    val window: Window
    /**
     * This is a getter on the wrapped window, so the value is read again on each access and is not
     * stored.
     */
    val windowHandle: Long
    val renderApi: GraphicsApi

    fun setTitle(title: String)

    fun setIconImage(image: Image?)

    fun setResizable(value: Boolean)

    fun setUndecorated(value: Boolean)

    fun setSize(width: Int, height: Int)

    fun setLocation(x: Int, y: Int)

    /**
     * The id goes straight to the window's defaultCloseOperation, so it takes the Swing
     * window-constant values that property accepts.
     */
    fun setDefaultCloseOperation(id: Int)

    /**
     * Key events reach onPreviewKeyEvent before the focused element and onKeyEvent only after the
     * focused element leaves them unhandled. Returning true consumes the event.
     */
    fun setContent(
        onPreviewKeyEvent: (KeyEvent) -> Boolean,
        onKeyEvent: (KeyEvent) -> Boolean,
        content: @Composable WindowScope.() -> Unit
    )

    /**
     * As a value class it holds only the ComposeWindow. It is boxed whenever it is used through
     * the ComposeBaseWindow type.
     */
    @JvmInline
    value class Frame(override val window: ComposeWindow) : ComposeBaseWindow {
        override val windowHandle: Long get() = window.windowHandle
        override val renderApi: GraphicsApi get() = window.renderApi

        // Builds a new ComposeWindow with only the analytics set. All other settings are left for
        // the setters.
        constructor(skiaLayerAnalytics: SkiaLayerAnalytics) : this(
            ComposeWindow(
                skiaLayerAnalytics = skiaLayerAnalytics
            )
        )

        override fun setTitle(title: String) {
            window.title = title
        }

        override fun setIconImage(image: Image?) {
            window.iconImage = image
        }

        override fun setResizable(value: Boolean) = window.setResizable(value)

        override fun setUndecorated(value: Boolean) {
            window.isUndecorated = value
        }

        override fun setSize(width: Int, height: Int) {
            window.setSize(width, height)
        }

        override fun setLocation(x: Int, y: Int) {
            window.setLocation(x, y)
        }

        override fun setDefaultCloseOperation(id: Int) {
            window.defaultCloseOperation = id
        }

        override fun setContent(
            onPreviewKeyEvent: (KeyEvent) -> Boolean,
            onKeyEvent: (KeyEvent) -> Boolean,
            content: @Composable WindowScope.() -> Unit
        ) {
            window.setContent(onPreviewKeyEvent, onKeyEvent, content)
        }
    }

    @JvmInline
    value class Dialog(override val window: ComposeDialog) : ComposeBaseWindow {
        override val windowHandle: Long get() = window.windowHandle
        override val renderApi: GraphicsApi get() = window.renderApi

        /**
         * Unlike Frame, the dialog gets an owner. The owner is null when the reflective lookup
         * fails.
         */
        constructor(skiaLayerAnalytics: SkiaLayerAnalytics) : this(
            ComposeDialog(
                owner = tryGetSharedOwnerFrame(),
                skiaLayerAnalytics = skiaLayerAnalytics
            )
        )

        override fun setTitle(title: String) {
            window.title = title
        }

        override fun setIconImage(image: Image?) {
            window.setIconImage(image)
        }

        override fun setResizable(value: Boolean) {
            window.setResizable(value)
        }

        override fun setUndecorated(value: Boolean) {
            window.isUndecorated = value
        }

        override fun setSize(width: Int, height: Int) {
            window.setSize(width, height)
        }

        override fun setLocation(x: Int, y: Int) {
            window.setLocation(x, y)
        }

        override fun setDefaultCloseOperation(id: Int) {
            window.defaultCloseOperation = id
        }

        override fun setContent(
            onPreviewKeyEvent: (KeyEvent) -> Boolean,
            onKeyEvent: (KeyEvent) -> Boolean,
            content: @Composable WindowScope.() -> Unit
        ) {
            window.setContent(onPreviewKeyEvent, onKeyEvent, content)
        }

        private companion object {
            /**
             * lazy keeps the Method after its first successful lookup. If getDeclaredMethod
             * throws, nothing is stored, the lookup is retried on the next access, and
             * tryGetSharedOwnerFrame catches the exception.
             */
            private val getSharedOwnerFrame: Method by lazy {
                SwingUtilities::class.java
                    .getDeclaredMethod("getSharedOwnerFrame")
                    .apply {
                        // The method is fetched with getDeclaredMethod rather than as public API,
                        // so access checks are turned off before invoke.
                        isAccessible = true
                    }
            }

            /*
                Dialogs are owned by the shared Swing owner frame; without an owner they can create
                ghost taskbar windows.
             */
            private fun tryGetSharedOwnerFrame(): java.awt.Frame? =
                try {
                    // The method is static, so the receiver is null. The cast throws if the result
                    // is null or not a Frame, and the catch below handles that too.
                    getSharedOwnerFrame.invoke(null) as java.awt.Frame
                } catch (e: Exception) {
                    Logger.warn(
                        e,
                        "Can't call getSharedOwnerFrame, using NULL which can create ghost taskbar windows"
                    )
                    // The dialog is still created, only without an owner frame.
                    null
                }
        }
    }
}
