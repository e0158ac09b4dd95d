/*
 * Runs one desktop window whose content is drawn with Compose on top of AWT/Swing. The window is
 * built lazily, shown and hidden on demand, and torn down some time after it is hidden.
 * toggleWindowVisibility does its window work on the Swing event thread. It either reuses the live
 * composeWindow or calls create(), which builds the window, a focus listener, and a
 * ComposeApplicationWindow that routes key events to registered shortcuts. hideWindow(Window)
 * hides the window at once and schedules closeWindowJob, which disposes the window and clears
 * every per-window field. Showing the window again before that job runs cancels it, and savedState
 * carries rememberSaveable values from a disposed window into its replacement.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLocalization
import compose.PlatformLocalizationImpl
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.project.IconManager
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.SkiaLayerAnalyticsImpl
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.ToolViewManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import compose.ApplicationWindow
import compose.ComposeBaseWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.navigation.Hotkey
import compose.navigation.Navigator
import compose.navigation.CheckForUpdates
import compose.navigation.NavigateBack
import compose.navigation.NavigateToKitchenSink
import compose.navigation.NavigateToSettings
import compose.navigation.QuitApp
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import jewel.BlockingOverlay
import jewel.BlockingOverlayState
import compose.components.snackbars.AppSnackbarHost
import jewel.JewelTheme
import jewel.darkTheme
import jewel.lightTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import navigation.NavigatorImpl
import navigation.Screen
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.math.max

/**
 * Implements CoroutineScope so that hide timers and shortcut actions can launch coroutines.
 * onWindowShown receives the current navigator each time the window is reported shown.
 * onWindowHidden is called after every real hide and also by the back shortcut in window mode.
 */
class ToolboxUi(

    private val onWindowShown: (navigator: Navigator) -> Unit,

    private val onWindowHidden: () -> Unit,

    internal val themeManager: ThemeManager,
    internal val applicationManager: ApplicationManager,
    internal val toolViewManager: ToolViewManager,
    internal val toolManager: ToolManager,
    internal val projectManager: ProjectManager,
    internal val accountManager: AccountManager,
    internal val updateManager: UpdateManager,
    internal val diskUsage: ApplicationDiskUsage,
    internal val osIntegrationManager: OSIntegrationManager,
    internal val snackbarManager: SnackbarManagerImpl,
    internal val settingsManager: SettingsManager,
    internal val storageManager: StorageManager,
    internal val feedjetManager: FeedjetManager,
    internal val endUserAgreementManager: EndUserAgreementManager,
    internal val resourceLoader: ExternalResourceLoader,
    internal val statisticsManager: StatisticsManager,
    internal val enterpriseConfigManager: EnterpriseConfigManager,
    internal val enterpriseInvitationManager: EnterpriseInvitationManager,
    internal val serviceManager: ServiceManager,
    internal val onboardingManager: OnboardingManager,
    internal val osShellScriptsManager: OsShellScriptsManager,

    internal val uiGlobalState: UIGlobalState,

    internal val iconManager: IconManager,

    internal val i18nManager: I18nManager,

    ) : CoroutineScope {

    /**
     * Keyed by saveable-state keys. Each SaveableStateRegistry made in create() restores from this
     * map. The focus listener's hide callback refills it with performSave(), so values such as the
     * navigator and the snackbar host state survive a dispose-and-recreate cycle.
     */
    internal val savedState = mutableMapOf<String, List<Any?>>()

    /**
     * Held by ToolboxUi rather than by the window, so overlay state outlives window re-creation;
     * BlockingOverlay wraps the navigation with it.
     */
    internal val blockingOverlayState = BlockingOverlayState()

    /**
     * Point.zero means no location was given; fitWindowIntoScreen then anchors on the pointer's
     * screen. Only a non-zero location passed to toggleWindowVisibility overwrites this field.
     */
    private var lastKnownLocation: Point = Point.zero
    /**
     * Millisecond timestamp of the last toggle or focus-loss hide. On Windows, a toggle within 250
     * ms of it is dropped.
     */
    private var lastShowStateChange = 0L

    /**
     * Created in create() and handed to the window adapter; the close job removes it from the
     * window and sets it back to null.
     */
    internal var focusListener: ToolboxWindowFocusListener? = null

    /**
     * Pending delayed teardown. It is cancelled whenever the window is shown again or a new hide
     * starts, so at most one is pending.
     */
    private var closeWindowJob: Job? = null

    /**
     * This is a getter, so every access builds a new context: each launch from this scope gets its
     * own SupervisorJob on Dispatchers.IO. Launches that touch Swing pass Dispatchers.Swing
     * explicitly.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO

    /**
     * Adapter for the current window; null whenever no window exists.
     */
    private var composeApplicationWindow: ComposeApplicationWindow? = null

    /**
     * Non-null from the end of create() until the close job runs. toggleWindowVisibility uses it
     * to choose between reusing a window and creating one.
     */
    private var composeWindow: ComposeBaseWindow? = null

    /**
     * Adapts a ComposeBaseWindow to ApplicationWindow. It owns the shortcut list, dispatches key
     * events to it, creates file dialogs, and can suspend focus-loss handling. Its coroutine
     * context has no dispatcher, so launches that need the Swing thread name it.
     */
    internal class ComposeApplicationWindow(
        composeWindow: ComposeBaseWindow,
        private val focusListener: ToolboxWindowFocusListener?,
    ) : ApplicationWindow, CoroutineScope {
        private var _composeWindow: ComposeBaseWindow? = null

        override val window: Window?
            get() = _composeWindow?.window

        override val handle: Long
            get() = _composeWindow!!.windowHandle

        /**
         * The dialog's owner is the current frame or dialog. After dispose it has no owner; the
         * Frame? cast selects the Frame overload among FileDialog's constructors.
         */
        override fun createFileDialog(): FileDialog {
            return when (val win = _composeWindow) {
                null -> FileDialog(null as Frame?)
                is ComposeBaseWindow.Frame -> FileDialog(win.window)
                is ComposeBaseWindow.Dialog -> FileDialog(win.window)
            }
        }

        /**
         * Disposing the window clears the shortcuts and the window reference. After that, handle
         * throws, because it uses !!.
         */
        init {
            _composeWindow = composeWindow
            // windowClosed fires after the AWT window is disposed, for example by the close job,
            // so shortcuts are dropped together with the native window.
            composeWindow.window.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    dispose()
                }
            })
        }

        override val coroutineContext: CoroutineContext
            get() = SupervisorJob()

        fun dispose() {
            shortcuts.clear()
            _composeWindow = null
        }

        /**
         * Matched in registration order. The same hotkey may be registered more than once, and
         * every match is considered.
         */
        private val shortcuts = mutableListOf<Shortcut>()
        /**
         * Fallback handlers keyed by event type. Only onKeyEvent uses them: for events that are
         * not key-down, or when no non-preview shortcut matches.
         */
        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

        /**
         * Handles key-down events for preview shortcuts only. any() stops at the first action that
         * returns true. Example: with two matching shortcuts where the first returns false, both
         * run and the result is true. If the first returns true, the second never runs.
         */
        fun onPreviewKeyEvent(key: KeyEvent): Boolean {
            if (key.type != KeyEventType.KeyDown) return false
            val handlers = shortcuts.filter {
                it.hotkey.matches(key) && it.onPreviewEvent
            }
            if (handlers.isEmpty()) return false
            return handlers.any { it.action() }
        }

        private fun callDefaultKeyAction(keyEvent: KeyEvent): Boolean {
            return defaultKeyAction[keyEvent.type]?.invoke(keyEvent) ?: false
        }

        /**
         * Non-preview counterpart of onPreviewKeyEvent. Key-up and unmatched events fall through
         * to defaultKeyAction, and the result is false when no fallback is registered for that
         * event type.
         */
        fun onKeyEvent(key: KeyEvent): Boolean {
            if (key.type != KeyEventType.KeyDown) return callDefaultKeyAction(key)
            val handlers = shortcuts.filter {
                it.hotkey.matches(key) && !it.onPreviewEvent
            }
            if (handlers.isEmpty()) return callDefaultKeyAction(key)
            return handlers.any { it.action() }
        }

        /**
         * Turns the focus listener off while action runs, so focus moving away during it is not
         * treated as a hide. The listener is turned back on in a later Swing dispatch, and on
         * Windows only after a further 200 ms. Without a listener, action just runs.
         */
        override fun preventWindowFocusLoss(action: () -> Unit) {
            val focusListener = focusListener
            if (focusListener != null) {
                focusListener.setEnabled(false)
                action()
                launch(Dispatchers.Swing) {
                    // on Windows, wait briefly before re-enabling the listener
                    if (OS.isWindows) {
                        delay(200)
                    }
                    focusListener.setEnabled(true)
                }
            } else {
                action()
            }
        }

        /**
         * Returns the created Shortcut; pass it to removeShortcut to unregister it.
         */
        override fun addShortcut(
            hotkey: Hotkey,
            onPreviewEvent: Boolean,
            action: () -> Boolean
        ): Shortcut {
            val shortcut = Shortcut(hotkey, onPreviewEvent, action)
            shortcuts.add(shortcut)
            return shortcut
        }

        override fun removeShortcut(shortcut: Shortcut) {
            shortcuts.remove(shortcut)
        }
    }


    /**
     * Assigned during the first composition of ToolboxWindowContent; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navigator: NavigatorImpl

    /**
     * Loaded once from the classpath. A missing resource yields null because use() is skipped; a
     * read failure is logged and also yields null, which becomes the window icon.
     */
    private val icon: BufferedImage? = runCatching {
        Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use {
            ImageIO.read(it)
        }
    }.getOrElse {
        Logger.error(it)
        null
    }

    /**
     * A hidden JFrame created on the first create() and kept afterwards. Zero size, a far
     * off-screen location and isVisible = false keep it from appearing.
     */
    private var dummyComponent: JFrame? = null

    /**
     * Runs on the Swing thread, via toggleWindowVisibility. The order matters: the focus listener
     * exists before the adapter, which takes it. The adapter exists before setContent, which binds
     * its key handlers. composeWindow is assigned last, so other code sees the window only once it
     * is fully set up.
     */
    private fun create(initialScreen: Screen) {
        if (dummyComponent == null) {
            dummyComponent = JFrame().apply {
                defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
                size = Dimension(0, 0)
                location = java.awt.Point(-1_000_000, -1_000_000)
                isVisible = false
            }
        }

        Logger.info("Created window with initial screen ${initialScreen.id}")

        val skiaLayerAnalytics = SkiaLayerAnalyticsImpl(statisticsManager)
        val (size, lastLocation) = fitWindowIntoScreen(lastKnownLocation)
        val uiSettings = settingsManager.settings.value.ui

        // Window mode produces a Frame; otherwise a Dialog is used.
        val composeWindow = if (uiSettings.windowMode) {
            ComposeBaseWindow.Frame(skiaLayerAnalytics)
        } else {
            ComposeBaseWindow.Dialog(skiaLayerAnalytics)
        }

        composeWindow.setTitle("JetBrains Toolbox")
        composeWindow.setIconImage(icon)
        composeWindow.setResizable(false)
        // Example: on Windows or Linux in dialog mode the window is undecorated; on macOS or in
        // window mode it keeps its decorations.
        composeWindow.setUndecorated(!OS.isMac && !uiSettings.windowMode)
        composeWindow.setSize(size.width, size.height)
        composeWindow.setLocation(lastLocation.x, lastLocation.y)
        composeWindow.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE)

        val window = composeWindow.window

        // The AWT background follows the current theme, so areas Compose has not painted match it.
        val backgroundColor = if (themeManager.isDarkTheme.value) {
            darkTheme.background
        } else {
            lightTheme.background
        }

        window.background = java.awt.Color(
            backgroundColor.red,
            backgroundColor.green,
            backgroundColor.blue,
            backgroundColor.alpha
        )

        // Restores from the values in savedState; the { true } predicate lets the registry accept
        // any value for saving.
        val saveableStateRegistry = SaveableStateRegistry(savedState) { true }

        // The hide callback hides the window, records the time for the Windows debounce, and saves
        // composition state into savedState for the next create().
        focusListener = ToolboxWindowFocusListener(
            windowMode = uiSettings.windowMode,
            onWindowFocusChanged = { focused -> uiGlobalState.isWindowFocused = focused },
            onWindowShown = { onWindowShown(navigator) },
            onWindowHidden = {
                hideWindow(window)
                lastShowStateChange = System.currentTimeMillis()
                savedState.putAll(saveableStateRegistry.performSave())
            }
        )

        window.addWindowFocusListener(focusListener)

        // Closing the window from its decorations hides it instead of disposing it at once;
        // teardown follows via the close job.
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                hideWindow(window)
            }
        })

        window.isAutoRequestFocus = true
        window.preferredSize = Dimension(size.width, size.height)
        window.pack()

        if (OS.isMac) {
            setupWindowPlatformSpecific(composeWindow, uiSettings.windowMode)
        }

        // The adapter captures the same focus listener, so preventWindowFocusLoss can suspend it.
        val applicationWindow = ComposeApplicationWindow(composeWindow, focusListener)
        composeWindow.setContent(onPreviewKeyEvent = applicationWindow::onPreviewKeyEvent, onKeyEvent = applicationWindow::onKeyEvent) {
            ToolboxWindowContent(saveableStateRegistry, initialScreen, applicationWindow)
        }

        this.composeApplicationWindow = applicationWindow

        window.isVisible = true
        window.location = java.awt.Point(lastLocation.x, lastLocation.y)
        window.size = Dimension(size.width, size.height)
        window.toFront()
        // On Windows, dialog mode keeps the window always on top, and platform setup is deferred
        // to a later Swing dispatch after the window is visible. Other platforms run the setup
        // right away.
        if (OS.isWindows) {
            window.isAlwaysOnTop = !uiSettings.windowMode
            SwingUtilities.invokeLater {
                setupWindowPlatformSpecific(composeWindow, uiSettings.windowMode)
            }
        } else {
            setupWindowPlatformSpecific(composeWindow, uiSettings.windowMode)
        }

        Logger.info("Using Compose Graphics API ${composeWindow.renderApi}")

        this.composeWindow = composeWindow
    }

    /**
     * Start screen priority: unfinished onboarding first, then an unaccepted agreement, then
     * initialScreen. Example: onboarding done, agreement not accepted, initialScreen Settings
     * gives EndUserAgreement.
     */
    @Composable
    private fun ToolboxWindowContent(
        saveableStateRegistry: SaveableStateRegistry,
        initialScreen: Screen,
        composeApplicationWindow: ComposeApplicationWindow
    ) {
        CompositionLocalProvider(
            LocalSaveableStateRegistry provides saveableStateRegistry,
            LocalLocalization provides remember { PlatformLocalizationImpl(i18nManager.state) },
        ) {

            val startScreen = when {
                !onboardingManager.technicalOnboardingFinished.value -> Screen.Onboarding
                !endUserAgreementManager.accepted -> Screen.EndUserAgreement
                else -> initialScreen
            }

            // rememberSaveable restores the navigator from the registry when a value is saved; the
            // factory runs only when nothing is restored. The LaunchedEffect keyed on startScreen
            // navigates there on first composition and whenever the start screen changes.
            navigator = rememberSaveable { NavigatorFactory(this@ToolboxUi, startScreen, saveableStateRegistry)() }

            LaunchedEffect(startScreen) {
                navigator.navigate(startScreen)
            }

            // Collected as Compose state, so changes to application or update status recompose
            // AppNavigation.
            val applicationState by applicationManager.state.collectAsState()
            val updateInfo by updateManager.status.collectAsState()

            ApplicationShortcuts(
                composeApplicationWindow,
                navigator,
                applicationManager,
                settingsManager
            )

            // The snackbar host state is saveable, so snackbar state survives window re-creation
            // through savedState.
            val scaffoldState = rememberScaffoldState(
                snackbarHostState = rememberSaveable { SnackbarHostState() }
            )

            snackbarManager.connect(scaffoldState.snackbarHostState)

            val isDarkTheme by themeManager.isDarkTheme.collectAsState()
            JewelTheme(isDarkTheme) {
                Scaffold(scaffoldState = scaffoldState, snackbarHost = { AppSnackbarHost(it) }) {
                    BlockingOverlay(blockingOverlayState) {
                    AppNavigation(
                        window = composeApplicationWindow,
                        navigator = navigator,
                        applicationState = applicationState,
                        diskUsage = diskUsage,
                        updateInfo = updateInfo
                    )
                    }
                }
            }
        }
    }

    /**
     * Registers the global shortcuts on the window adapter. Each action returns whether it
     * consumed the key, which in turn decides whether key dispatch treats the event as handled.
     */
    private fun ApplicationShortcuts(
        window: ComposeApplicationWindow,
        navigator: Navigator,
        applicationManager: ApplicationManager,
        settingsManager: SettingsManager
    ) {
        // Acts only on the Swing event thread; elsewhere it returns false without running. It
        // first tries navigator.back() and logs the escape press. With no history, window mode
        // only invokes onWindowHidden, while dialog mode hides the window. The key is left
        // unconsumed if the window is already gone.
        window.addShortcut(NavigateBack) {
            when {
                SwingUtilities.isEventDispatchThread() -> true
                else -> false
            }.andIfTrue {
                when {
                    navigator.back() -> {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.escapePress) {
                            action = FusEnums.UIAction.CLOSE
                            generator = FusEnums.UIGenerator.HOTKEY
                        }
                        true
                    }

                    settingsManager.settings.value.ui.windowMode -> {
                        onWindowHidden()
                        true
                    }

                    else -> {
                        hideWindow(window.window ?: return@addShortcut false)
                        true
                    }
                }
            }
        }

        window.addShortcut(NavigateToSettings) {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, OpenHotkeyUiSettingsLogger)
            navigator.navigate(Screen.Settings())
            true
        }

        // Checked once, when the shortcuts are registered. The shortcut toggles the screen: when
        // the kitchen sink is already current it goes back; otherwise the opener decides the
        // result.
        if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
            window.addShortcut(NavigateToKitchenSink) {
                when {
                    navigator.current.value == Screen.KitchenSink -> {
                        navigator.back()
                        true
                    }

                    else -> OpenKitchenSinkShortcut(navigator)()
                }
            }
        }

        // The refresh is launched on this scope's IO context. The key is consumed at once, without
        // waiting for the refresh.
        window.addShortcut(CheckForUpdates) {
            launch(block = RequestApplicationsRefresh(applicationManager))
            true
        }

        // On macOS the window is hidden instead of quitting; if it is already invisible the key is
        // left unconsumed. Other platforms delegate to QuitAppShortcut.
        window.addShortcut(QuitApp) {
            when {
                OS.isMac -> {
                    if (window.window?.isVisible == false) {
                        false
                    } else {
                        hideWindow(window.window ?: return@addShortcut false)
                        true
                    }
                }
                else -> {
                    QuitAppShortcut(window, this@ToolboxUi)()
                }
            }
        }
    }

    /**
     * Null when pointer info is unavailable or the query throws, as it does in a headless
     * environment.
     */
    private fun getMouseLocation(): Point? = runCatching {
        MouseInfo.getPointerInfo()?.location?.let {
            Point(it.x, it.y)
        }
    }.getOrNull()



    /**
     * Picks the screen whose bounds contain location, else the first screen. Insets are the areas
     * reserved by the desktop, such as a taskbar. Any exception, including first() on an empty
     * screen list, gives null bounds and zero insets.
     */
    private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> = runCatching {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val screenDevices = ge.screenDevices
        val screensList = screenDevices.map {
            it.defaultConfiguration
        }
        Logger.info("Available screens ${screensList.joinToString { it.bounds.toString() }}")
        val activeScreen = screensList.firstOrNull { it.bounds.contains(location.x, location.y) }
            ?: screensList.first()
        val bounds = activeScreen?.bounds
        val insets = activeScreen?.let {
            Toolkit.getDefaultToolkit().getScreenInsets(it)
        } ?: Insets(0, 0, 0, 0)
        Logger.info("Display size $bounds with insets $insets for $location")
        bounds to insets
    }.also {
        if (it.isFailure) Logger.warn("Cannot get display size: ${it.exceptionOrNull()?.message}")
    }.getOrDefault(null to Insets(0, 0, 0, 0))

    /**
     * Width is fixed at 440, and height is min(700, 80% of screen height). Example on Windows:
     * screen 1920x1080 at (0,0), bottom inset 40, zero location. The anchor is (1920,1080), height
     * is 700, x is clamped to 1480 and y to 340, giving the bottom-right corner above the taskbar.
     * Elsewhere the anchor is the top-right corner, so y becomes insets.top. Without a screen, the
     * window is 440x700 at the raw location.
     */
    private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
        val (screen, insets) = if (location == Point.zero) {
            val mouseLocation = getMouseLocation() ?: Point.zero
            getDisplaySize(mouseLocation)
        } else {
            getDisplaySize(location)
        }
        val size = IntSize(440, if (screen == null) 700 else 700.coerceAtMost((0.8 * screen.height).toInt()))
        val fixedLocation = if (location == Point.zero && screen != null) {
            if (OS.isWindows) {
                Point(screen.x + screen.width, screen.y + screen.height)
            } else {
                Point(screen.x + screen.width, screen.y)
            }
        } else {
            location
        }
        val fixedOffset = if (screen != null) {
            val fixedX = fixedLocation.x.coerceIn(
                screen.x + insets.left,
                screen.x + screen.width - insets.right - size.width
            )
            val fixedY = fixedLocation.y.coerceIn(
                screen.y + insets.top,
                screen.y + screen.height - insets.bottom - size.height
            )
            IntOffset(fixedX, fixedY)
        } else {
            IntOffset(location.x, location.y)
        }
        Logger.info("Window $size at $location -> $fixedOffset")
        return size to fixedOffset
    }

    /**
     * forceShow bypasses the Windows debounce and never turns a show into a hide.
     */
    fun showWindow() {
        toggleWindowVisibility(forceShow = true)
    }

    /**
     * Makes the window invisible on the Swing thread. It does not call onWindowHidden or schedule
     * teardown itself, and it does nothing when no window exists.
     */
    fun hideWindow() {
        if (composeWindow == null) return
        SwingUtilities.invokeLater {
            composeWindow?.window?.isVisible = false
        }
    }

    /**
     * Disposing fires the adapter's windowClosed listener, which clears its shortcuts.
     */
    fun hideAndDispose() {
        if (composeWindow == null) return

        SwingUtilities.invokeLater {
            composeWindow?.window?.isVisible = false
            composeWindow?.window?.dispose()
        }
    }

    /**
     * The timestamp is updated before the Swing work runs. Example on Windows: a toggle at t=1000
     * and another at t=1180 gives diff 180, so the second is ignored. A non-zero location is
     * remembered and is used to reposition the window each time it is shown.
     */
    fun toggleWindowVisibility(
        location: Point = Point.zero,
        initialScreen: Screen? = null,
        forceShow: Boolean = false
    ) {
        val time = System.currentTimeMillis()
        val diff = time - lastShowStateChange

        if (OS.isWindows && diff < 250 && !forceShow) {
            Logger.info("Repeated window show request in ${diff}ms")
            return
        }
        lastShowStateChange = time
        if (location != Point.zero) {
            lastKnownLocation = location
        }

        SwingUtilities.invokeLater {
            val ui = composeWindow

            if (ui != null) {

                val windowInstance = ui.window

                Logger.debug("Showing existing window")
                // Cancelling the pending teardown keeps a hidden but not yet disposed window, and
                // its composition, for reuse. A hide below launches a fresh job.
                closeWindowJob?.cancel()
                closeWindowJob = null

                if (forceShow) {
                    if (lastKnownLocation != Point.zero) {
                        val (size, lastLocation) = fitWindowIntoScreen(lastKnownLocation)
                        windowInstance.setLocation(lastLocation.x, lastLocation.y)
                        windowInstance.setSize(size.width, size.height)
                    }
                    windowInstance.isVisible = true
                    windowInstance.toFront()

                    setupWindowPlatformSpecific(ui, settingsManager.settings.value.ui.windowMode)
                    if (OS.isMac) {
                        NativeInteropMacOs.INSTANCE.allowActivation()
                    }
                    onWindowShown(navigator)
                } else {
                    // Without forceShow this is a true toggle: a visible window is hidden, and a
                    // hidden one is repositioned and shown.
                    if (windowInstance.isVisible) {
                        hideWindow(windowInstance)
                    } else {
                        if (lastKnownLocation != Point.zero) {
                            val (size, lastLocation) = fitWindowIntoScreen(lastKnownLocation)
                            windowInstance.setLocation(lastLocation.x, lastLocation.y)
                            windowInstance.setSize(size.width, size.height)
                        }
                        windowInstance.isVisible = true
                        windowInstance.toFront()

                        setupWindowPlatformSpecific(ui, settingsManager.settings.value.ui.windowMode)
                        if (OS.isMac) {
                            NativeInteropMacOs.INSTANCE.allowActivation()
                        }
                        onWindowShown(navigator)
                    }
                }
            } else {
                if (OS.isMac) {
                    NativeInteropMacOs.INSTANCE.allowActivation()
                }
                // Without an explicit screen, the current modal state picks the first screen.
                val realInitialScreen = initialScreen ?: toScreen(uiGlobalState.state.value)
                create(realInitialScreen)
                // In window mode the callback is not called here; the focus listener built in
                // create() is given onWindowShown instead.
                if (!settingsManager.settings.value.ui.windowMode) {
                    onWindowShown(navigator)
                }
            }
        }
    }

    /**
     * Each modal state that carries data maps to its matching screen. The normal, starting and
     * snapshot-sharing states all map to Main.
     */
    private fun toScreen(modalState: UIModalState): Screen {
        return when (modalState) {
            is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(modalState.config)
            is UIModalState.FeedjetItem -> Screen.ProposeInstall(modalState.feedItem)
            is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(modalState.toolAndItem)
            is UIModalState.Progress -> Screen.ModalAction(modalState.message)
            UIModalState.Normal, UIModalState.ApplicationStarting, UIModalState.SnapshotSharingConfigurationRequested -> Screen.Main
        }
    }

    /**
     * The early return makes a repeated hide a no-op: teardown does not restart and onWindowHidden
     * is not called again.
     */
    private fun hideWindow(window: Window) {
        Logger.info("Hiding window")
        if (!window.isVisible) return // if it isn't visible, don't close it

        // The job is dispatched on Swing, so even with zero delay it runs only after the hide and
        // the onWindowHidden call below. In window mode there is no delay. In dialog mode it waits
        // reuseWindowTimeoutMillis, with negatives clamped to 0: a timeout of -5 gives delay(0).
        closeWindowJob?.cancel()
        closeWindowJob = launch(Dispatchers.Swing) {
            if (!settingsManager.settings.value.ui.windowMode) {
                delay(max(settingsManager.settings.value.internal.reuseWindowTimeoutMillis, 0L))
            }
            Logger.debug("Closing hidden window")
            // A dispose failure is logged, and the rest of the cleanup still runs.
            runCatching {
                window.isVisible = false
                window.dispose()
            }.onFailure {
                Logger.error(it, "Failed to close hidden window")
            }

            focusListener?.let {
                runCatching { window.removeWindowFocusListener(it) }
                focusListener = null
            }

            // Clearing these fields, composeWindow above all, makes the next toggle call create()
            // instead of reusing the window.
            composeApplicationWindow?.dispose()
            composeApplicationWindow = null

            composeWindow = null
            closeWindowJob = null

            launch(Dispatchers.IO) {
                // The disposed window's native Skia surfaces are freed once nothing refers to them.
                System.gc()
            }
        }

        window.isVisible = false
        onWindowHidden()
    }
}

/**
 * Because && short-circuits, block runs only when the receiver is true; otherwise the result is
 * false without calling it.
 */
private inline fun Boolean.andIfTrue(block: () -> Boolean): Boolean = this && block()
