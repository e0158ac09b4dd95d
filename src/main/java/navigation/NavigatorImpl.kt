/*
 * Keeps navigation as an immutable list of screens, newest first, held in one state flow. navigate
 * pushes and back pops inside compare-and-set retry loops, and both refuse to leave a screen whose
 * allowNavigation is false unless forced. Each successful move reports its from and to screens
 * through onAfterNavigate. current and previousScreen are eagerly shared state flows of the top
 * two entries. The main-page tab lives in Compose state, seeded from storage.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.manager.StorageManager

import compose.navigation.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

import org.tinylog.kotlin.Logger

import kotlin.coroutines.CoroutineContext

val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf {
  error("Navigator not set")
}

/**
 * Uses the translated tab name when the previous screen is Main, otherwise that screen's title,
 * and a translated "Back" when this yields null, as when there is no previous screen.
 */
val Navigator.backLabel: String
  @Composable get() = run {
    val i18n = LocalI18n.current
    when (val screen = previousScreen.value) {
      Screen.Main -> {
        i18n.tr(mainPageTab.name)
      }
      else -> screen?.title
    } ?: i18n.tr("Back")
  }

class NavigatorImpl(
  initialScreen: Screen,
  storageManager: StorageManager,
  private val onBeforeNavigate: () -> Unit,
  private val onAfterTabChange: (Tab) -> Unit,
  private val onAfterNavigate: (NavigationContext) -> Unit
) : Navigator, CoroutineScope {

  /**
   * SupervisorJob keeps one failed child from cancelling the scope that drives both state flows.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
  private val navigationStack = MutableStateFlow(listOf(initialScreen))
  override val current = CurrentScreenFlow(navigationStack).stateIn(this, SharingStarted.Eagerly, initialScreen)
  override val previousScreen = PreviousScreenFlow(navigationStack).stateIn(this, SharingStarted.Eagerly, null)

  private val storage = storageManager.storage
  private var selectedTab by mutableStateOf(storage.value.selectedMainPageTab)
  override val mainPageTab: Tab
    get() = selectedTab

  private fun setMainPageTab(tab: Tab) {
    selectedTab = tab
  }

  override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
    onBeforeNavigate()

    var oldValue: List<Screen>
    // If another caller changed the stack between the read and the write, compareAndSet fails and
    // the loop re-reads it, so no push is lost.
    do {
      oldValue = navigationStack.value
      val from = oldValue.first()

      // Navigating to the screen already on top does nothing and skips onAfterNavigate.
      if (from.id == screen.id) return

      if (!from.allowNavigation && !force) {
        Logger.debug("Trying to navigate away from a blocking screen ${from.id}")
        return
      }

      val newValue = listOf(screen) + oldValue
    } while (!navigationStack.compareAndSet(oldValue, newValue))

    onAfterNavigate(NavigationContext(oldValue.first(), screen, generator))
  }

  override fun changeTab(tab: Tab) {
    if (current.value == Screen.Main) {
      onBeforeNavigate()
      setMainPageTab(tab)
      onAfterTabChange(tab)
    }
  }

  override fun back(force: Boolean, generator: FusEnums.UIGenerator): Boolean {
    var oldValue: List<Screen>
    do {
      oldValue = navigationStack.value

      val from = oldValue.first()
      if (!from.allowNavigation && !force) {
        Logger.debug("Trying to navigate away from a blocking screen ${from.id}")
        return false
      }
      // On the main screen alone there is nowhere to go back to.
      if (oldValue == listOf(Screen.Main)) return false

      // The empty case arises only from a one-entry stack other than Main; for example, [Settings]
      // becomes [Main].
      val newValue = oldValue.drop(1).ifEmpty {
        listOf(Screen.Main)
      }
    } while (!navigationStack.compareAndSet(oldValue, newValue))

    onAfterNavigate(NavigationContext(oldValue.first(), oldValue.drop(1).firstOrNull() ?: Screen.Main, generator))
    return true
  }
}
