/*
 * Creates a system tray icon for the current platform when constructed, and sends tray clicks and
 * menu choices to the supplied toggle and quit callbacks. On macOS and Windows a native call
 * returns a handle, which is kept in trayIconPtr. On Linux a D-Bus StatusNotifierItem is tried
 * first, with a native AppIndicator as the fallback, and the handle stays null. On Windows a
 * shutdown hook removes the icon, and UI notification events are shown through the tray.
 * withLocation later uses the handle to report the icon's screen position, and gives Point.zero
 * when there is no handle.
 */
package unnamed

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.sun.jna.Pointer
import com.sun.jna.WString
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.tinylog.kotlin.Logger

internal class TrayIcon(enabled: Boolean, themeManager: ThemeManager, uiGlobalState: UIGlobalState, i18n: I18n, toggleWindowVisibility: (Point, Boolean) -> Unit, quit: () -> Unit) {

    // the D-Bus tray item on Linux, when the desktop has a tray host
    private var sni: StatusNotifierItem? = null

    /**
     * Shown or hidden in the tray; only the D-Bus tray item can be hidden.
     */
    var isVisible: Boolean = true
        set(value) {
            field = value
            // Only the D-Bus item reacts to this. When sni is null, only the stored flag changes.
            sni?.status = if (value) "Active" else "Passive"
        }

    /**
     * A disabled tray or an unrecognised OS yields a null pointer, which withLocation treats as
     * "no position known".
     */
    val trayIconPtr: Pointer = if (enabled) {
        if (OS.isMac) {
            NativeInteropMacOs.INSTANCE.showTrayIcon(
                themeManager.nativeThemeCallback,
                NativeCallbackHolder.hold(NativeInteropMacOs.MacOsTrayIconCallback { x: Double, y: Double, forceShow: Boolean ->
                    toggleWindowVisibility(Point(x.toInt() - 220, y.toInt() + 5), forceShow)
                })
            )
        } else if (OS.isLinux) {
            // Any failure here, including a failure in the AppIndicator fallback, is only logged.
            // The app then runs without a tray, and Linux still gets the null pointer.
            try {
                val menu = listOf(
                    StatusNotifierItem.MenuItem(i18n.tr("Open Toolbox")) {
                        toggleWindowVisibility(Point.zero, true)
                    },
                    StatusNotifierItem.MenuItem(i18n.tr("Quit Toolbox")) {
                        quit()
                    })
                val classLoader: ClassLoader = Thread.currentThread().contextClassLoader
                // mapNotNull drops sizes whose resource is missing, so the icon list can be
                // shorter than six entries or empty.
                val icons = listOf(16, 22, 24, 32, 48, 64).mapNotNull { size ->
                    classLoader.getResourceAsStream("toolbox$size.argb")?.use { IconLoader.loadPixmap(size, size, it) }
                }

                // If the D-Bus item cannot be built, the native AppIndicator is used instead.
                try {
                    val sni = StatusNotifierItem(
                        "com.jetbrains.toolbox",
                        "JetBrains Toolbox",
                        IStatusNotifierItem.Category.ApplicationStatus,
                        icons,
                        "toolbox-tray-color",
                        StandardPaths.applicationDir.absolutePath,
                        menu).apply {
                        onActivate {
                            toggleWindowVisibility(Point(it.x, it.y), true)
                        }
                    }
                    // The local val shadows the property, so it is stored explicitly for the
                    // isVisible setter to use.
                    this.sni = sni
                    Logger.info("Initialized StatusNotifierItem $sni")
                } catch (t: Throwable) {
                    Logger.info(t, "Fallback to native AppIndicator")
                    (NativeInteropLinux.INSTANCE.showTrayIcon(
                        i18n.tr("Open Toolbox"),
                        i18n.tr("Quit Toolbox"),
                        NativeCallbackHolder.hold(TrayIconQuitCallback {
                            quit()
                        }),
                        NativeCallbackHolder.hold(
                            TrayIconCallback { x: Int, y: Int, _: Boolean ->
                                toggleWindowVisibility(
                                    Point(x, y),
                                    true
                                )
                            }
                        )
                    ))
                }
            } catch (t: Throwable) {
                Logger.error(t, "Failed to create tray icon")
            }
            // The Linux tray is driven by D-Bus or AppIndicator without a pointer kept here, so
            // withLocation falls back to Point.zero on Linux.
            Pointer(0)
        } else if (OS.isWindows) {
            NativeInteropWin32.INSTANCE.showTrayIcon(
                WString(i18n.tr("Open Toolbox")),
                WString(i18n.tr("Quit Toolbox")),
                NativeCallbackHolder.hold(TrayIconQuitCallback {
                    quit()
                }),
                NativeCallbackHolder.hold(TrayIconCallback { x: Int, y: Int, forceShow: Boolean ->
                    toggleWindowVisibility(Point(x, y), forceShow)
                })
            )
        } else {
            Pointer(0)
        }
    } else {
        Pointer(0)
    }.also {
        // This runs after the value is assigned to trayIconPtr, so both the hook and the collector
        // read the real handle.
        if (enabled && OS.isWindows) {
            // The thread is created unstarted, because the runtime starts it itself at shutdown.
            Runtime.getRuntime().addShutdownHook(thread(start = false) {
                NativeInteropWin32.INSTANCE.removeTrayIcon(trayIconPtr)
            })
            uiGlobalState.launch {
                // Each Notification event's message is shown on the Windows tray icon under a
                // fixed title.
                uiGlobalState.events.filterIsInstance<UIEvent.Notification>().collectLatest {
                    NativeInteropWin32.INSTANCE.showNotification(trayIconPtr, WString("JetBrains Toolbox"), WString(it.message))
                }
            }
        }
    }

    fun withLocation(action: (Point) -> Unit) {
        // A null pointer means no native tray icon was created
        if (trayIconPtr == Pointer(0)) {
            action(Point.zero)
        } else if (OS.isWindows) {
            NativeInteropWin32.INSTANCE.withTrayIconLocation(trayIconPtr) { x, y -> action(Point(x, y)) }
        } else if (OS.isMac) {
            // The native call reports the position through a callback instead of a return value,
            // so action runs inside it.
            NativeInteropMacOs.INSTANCE.withMenubarIconLocation(trayIconPtr) { x: Double, y: Double ->
                action(
                    Point(
                        x.toInt() - 220,
                        y.toInt() + 5
                    )
                )
            }
        } else {
            // Any other platform with a non-null handle gets no position lookup.
            action(Point.zero)
        }
    }
}
