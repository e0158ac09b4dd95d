/*
 * Describes the window's navigation as an interface. The current and previous screens are exposed
 * as StateFlows that the UI can collect, and navigate, changeTab and back change them. The
 * UIGenerator parameters name the input behind a move and default to the mouse.
 */
package compose.navigation

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow
import navigation.Screen

/** Moves between the screens of the window and the tabs of the main screen. */
interface Navigator {
    val current: StateFlow<Screen>
    val previousScreen: StateFlow<Screen?>
    val mainPageTab: Tab

    /** Opens the screen, unless it is the current one or the current screen may not be left (force aside). */
    fun navigate(screen: Screen, force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    /** Selects a tab of the main screen; elsewhere it does nothing. */
    fun changeTab(tab: Tab)

    /** Goes to the previous screen (Main when there is none); false when there was nowhere to go. */
    fun back(force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE): Boolean
}
