/*
 * Forwards AWT window events to optional callbacks, each of which receives the event's window.
 * Every callback defaults to null, and an event whose callback is null is ignored, so callers pass
 * only the handlers they need, typically by named arguments.
 */
package com.jetbrains.toolbox.demo

import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowListener

/**
 * All seven WindowListener methods are implemented, so one instance can be registered for every
 * window event.
 */
class ToolboxWindowListener(
    private val onWindowOpened: ((Window) -> Unit)? = null,
    private val onWindowClosing: ((Window) -> Unit)? = null,
    private val onWindowClosed: ((Window) -> Unit)? = null,
    private val onWindowIconified: ((Window) -> Unit)? = null,
    private val onWindowDeiconified: ((Window) -> Unit)? = null,
    private val onWindowActivated: ((Window) -> Unit)? = null,
    private val onWindowDeactivated: ((Window) -> Unit)? = null,
) : WindowListener {

    override fun windowOpened(e: WindowEvent) {
        onWindowOpened?.invoke(e.window)
    }

    /**
     * Runs on a close request, before the window is closed; windowClosed comes only after the
     * window is disposed.
     */
    override fun windowClosing(e: WindowEvent) {
        onWindowClosing?.invoke(e.window)
    }

    override fun windowClosed(e: WindowEvent) {
        onWindowClosed?.invoke(e.window)
    }

    override fun windowIconified(e: WindowEvent) {
        onWindowIconified?.invoke(e.window)
    }

    override fun windowDeiconified(e: WindowEvent) {
        onWindowDeiconified?.invoke(e.window)
    }

    override fun windowActivated(e: WindowEvent) {
        onWindowActivated?.invoke(e.window)
    }

    override fun windowDeactivated(e: WindowEvent) {
        onWindowDeactivated?.invoke(e.window)
    }

}
