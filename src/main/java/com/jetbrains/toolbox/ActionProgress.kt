/*
 * Tracks one cancelable operation's progress for observers through two state flows. state holds
 * the title, type, total steps, error and the cancel and finish flags, while value carries the
 * fraction done, recomputed after most changes. The step counter is kept outside the state and
 * only read into the fraction. close marks the operation finished, which ends awaitFinish and
 * onCanceled waits.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ActionProgress(val id: Int, title: LocalizableString, type: ProgressType, cancelable: Boolean) : Closeable {
  private val _value = MutableStateFlow(0f)
  val value: StateFlow<Float> = _value.asStateFlow()

  /**
   * Starts with one total step, so the fraction can be computed before any reset or totalSteps
   * call.
   */
  private val _state = MutableStateFlow(ProgressState(title, type, 1L, cancelable))

  val state: StateFlow<ProgressState> = _state.asStateFlow()

  private var myCurrent = AtomicLong(0L)

  val currentStep: Long
    get() = myCurrent.get()

  val totalSteps: Long
    get() = state.value.totalSteps

  enum class ProgressType {
    NORMAL,
    INDETERMINATE,
    INFERIOR,
    HIDDEN
  }

  fun cancel(title: LocalizableString) {
    _state.update { state: ProgressState ->
      state.copy(title = title, isCanceled = true)
    }
  }

  /**
   * Zeroes the counter and total but emits no new fraction, so value keeps its last number.
   */
  fun hide() {
    myCurrent.set(0L)
    _state.update { state: ProgressState ->
      state.copy(type = ProgressType.HIDDEN, totalSteps = 0L)
    }
  }

  fun reset(type: ProgressType, totalSteps: Long, title: LocalizableString, cancelable: Boolean = true) {
    Logger.info("Progress: $title")
    myCurrent.set(0L)
    _state.update { state: ProgressState ->
      state.copy(title = title, type = type, totalSteps = totalSteps, isCancelable = cancelable)
    }

    onProgress()
  }

  fun update(title: LocalizableString, cancelable: Boolean = true) {
    Logger.info("Progress: $title")
    _state.update { state: ProgressState ->
      state.copy(title = title, isCancelable = cancelable)
    }

    onProgress()
  }

  fun totalSteps(totalSteps: Int) {
    totalSteps(totalSteps.toLong())
  }

  /**
   * Totals of zero or less are ignored, keeping the previous total.
   */
  fun totalSteps(totalSteps: Long) {
    if (totalSteps > 0L) {
      _state.update { state: ProgressState ->
        state.copy(totalSteps = totalSteps)
      }
      onProgress()
    }
  }

  /**
   * Steps past the total are clamped: with a total of 10 and 8 done, advancing by 5 gives 13, then
   * set to 10.
   */
  fun advance(steps: Long) {
    if (steps > 0L) {
      val current = myCurrent.addAndGet(steps)
      if (current > totalSteps) {
        myCurrent.set(totalSteps)
      }
      onProgress()
    }
  }

  fun error(error: LocalizableString) {
    _state.update { state: ProgressState ->
      state.copy(error = error)
    }

    onProgress()
  }

  /**
   * Fraction is current over total, for example 3 of 4 steps emits 0.75.
   */
  private fun onProgress() {
    _value.tryEmit(1.0f * myCurrent.get() / totalSteps)
  }

  /**
   * Suspends until the state is canceled or finished, then runs block only if it was canceled;
   * finishing without cancel returns without running it.
   */
  suspend fun onCanceled(block: suspend () -> Unit) {
    state.takeWhile { !it.isCanceled and !it.isFinished }.collect()
    if (!state.value.isCanceled) return
    block()
  }

  suspend fun awaitFinish() {
    state.takeWhile { !it.isFinished }.collect()
  }

  /**
   * Setting isFinished releases every awaitFinish and onCanceled caller.
   */
  override fun close() {
    _state.update { state: ProgressState ->
      state.copy(isFinished = true)
    }
  }
}
