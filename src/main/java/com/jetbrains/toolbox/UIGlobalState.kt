/*
 * Holds UI state shared across the program: plain window visibility and focus flags, the current
 * modal state, and an event stream that the window methods publish to.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class UIGlobalState(override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default) : CoroutineScope {
  var isWindowShown = false
  var isWindowFocused = false
  val state: MutableStateFlow<UIModalState> = MutableStateFlow(UIModalState.Normal)

  /**
   * Four extra buffer slots with DROP_OLDEST mean emit never suspends, so the oldest pending event
   * is lost if a subscriber falls behind.
   */
  val events = MutableSharedFlow<UIEvent>(
    extraBufferCapacity = 4,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  suspend fun showWindow() {
    events.emit(UIEvent.ShowWindow)
  }

  suspend fun hideWindow() {
    events.emit(UIEvent.HideWindow)
  }

  suspend fun hideAndDisposeWindow() {
    events.emit(UIEvent.HideAndDisposeWindow)
  }
}
