/*
 * Renders a multi-step flow: a navigator row with optional back and skip actions, the current
 * step's content crossfaded by index, a continue button, and a row of pager dots. Navigation goes
 * through one `WizardScope` object that is created once and passed to step content and button
 * actions. That object reads the latest index through `rememberUpdatedState`. It reports moves
 * through `onStepChanged` or `onFinished`, so the caller must own the index and pass the new value
 * back for the screen to change. Vertical spacing is scaled by the window height.
 */
package compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n

import components.layout.ViewTopSpacer

import compose.components.decorations.defaultTween
import compose.components.decorations.FastFadeInOut
import compose.components.layout.HorizontalZebra
import compose.jewel.BoxWithHotkey
import compose.navigation.NavigateBack

import jewel.Button
import jewel.DropdownItem
import jewel.IconButton
import jewel.NoIndication
import jewel.Select
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.Expand

import kotlinx.coroutines.delay

import unnamed.BORDER_COLOR
import unnamed.DIVIDER_COLOR

/**
 * Top and bottom paddings are later cut to whole dp with `toInt()` before vertical scaling, so any
 * fractional part is dropped.
 */
val DefaultWizardTopPadding = getUnit(3)
private val DefaultWizardBottomPadding = getUnit(4)
private val DefaultWizardHorizontalPadding = getUnit(5)
internal val DefaultWizardNavigatorHeight = getUnit(2.5)

@Composable
fun Wizard(
  steps: List<WizardStepItem>,
  currentStepIndex: Int,
  onStepChanged: (Int) -> Unit,
  onFinished: (Int) -> Unit,
  modifier: Modifier = Modifier,
  gradual: Boolean = true,
) {
  val windowContext = LocalApplicationWindow.current
  val i18n = LocalI18n.current
  // The scope below is remembered without keys, so it would otherwise keep the index from first
  // composition; this state holds the latest one.
  val currentCallbackContainer = rememberUpdatedState(currentStepIndex)
  // Built once: `steps`, `onStepChanged` and `onFinished` are the values captured at first
  // composition, and only the index is read fresh on each call.
  val wizardContext = remember {
    object : WizardScope {
      // Vertical sizes are scaled relative to a 700px high window
      private val ratio = (windowContext.window?.size?.height ?: 700).toFloat() / 700

      override fun withVerticalRatio(height: Int): Float {
        return height * ratio
      }

      override fun goBack() {
        // Clamped at 0, so going back from the first step reports index 0 again instead of a
        // negative index.
        val index = (currentCallbackContainer.value - 1).coerceAtLeast(0)
        onStepChanged(index)
      }

      override fun goForward() {
        // On the last step, moving forward finishes instead. For example, with 3 steps at index 2
        // it calls `onFinished(2)`; at index 1 it calls `onStepChanged(2)`.
        if (currentCallbackContainer.value == steps.lastIndex) {
          onFinished(currentCallbackContainer.value)
        } else {
          val endIndex = (currentCallbackContainer.value + 1).coerceAtMost(steps.lastIndex)
          onStepChanged(endIndex)
        }
      }
    }
  }

  // A null button text falls back to the translated "Continue" label.
  val normalizeText = remember {
    { value: String? -> value ?: i18n.tr("Continue") }
  }

  Column(modifier.fillMaxSize()) {
    ViewTopSpacer(MaterialTheme.colors.background)
    Column(
      Modifier
        .padding(
          start = DefaultWizardHorizontalPadding,
          top = wizardContext.withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp,
          end = DefaultWizardHorizontalPadding,
          bottom = wizardContext.withVerticalRatio(DefaultWizardBottomPadding.value.toInt()).dp,
        )
        .fillMaxSize()
    ) {
      // `currentStepIndex` must lie within `steps`; an empty list or an out-of-range index throws
      // here.
      val step = steps[currentStepIndex]
      // Seeded only at first composition; later labels arrive through the `LaunchedEffect` at the
      // end of this column.
      val buttonNameState = remember { mutableStateOf(normalizeText(step.continueButton.buttonText)) }
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // When neither action exists, an empty row with the same minimum height fades in instead,
        // so the content below does not jump.
        val navigatorRequired = step.backButton != null || step.skipButton != null
        FastFadeInOut(navigatorRequired) {
          wizardContext.WizardNavigator(step.backButton, step.skipButton)
        }
        FastFadeInOut(!navigatorRequired) {
          Row(Modifier.fillMaxWidth().heightIn(min = getUnit(2.5))) {
          }
        }
      }
      Spacer(Modifier.height(wizardContext.withVerticalRatio(8).dp))
      Column(modifier =Modifier.weight(1f).fillMaxWidth()) {
        // During the 250ms fade, both the outgoing and incoming steps are composed, and each gets
        // the same scope.
        Crossfade(
          targetState = currentStepIndex,
          animationSpec = defaultTween(250),
        ) { targetIndex ->
          steps[targetIndex].content(wizardContext)
        }
      }
      Spacer(Modifier.height(wizardContext.withVerticalRatio(28).dp))
      Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Without a custom action, continue behaves like `goForward`, which finishes the wizard on
        // the last step.
        val handleClick: (WizardScope) -> Unit = step.continueButton.onClick ?: { scope -> scope.goForward() }
        WizardButton(buttonNameState.value, {
          handleClick(wizardContext)
        })
        Spacer(Modifier.height(wizardContext.withVerticalRatio(26).dp))
        // No click handler is passed, so the dots here only show progress.
        WizardPager(currentStepIndex, steps.size, gradual)
      }
      // Refresh the button label shortly after the step changes
      LaunchedEffect(step.continueButton.buttonText) {
        // Re-keyed on the label text, so a label that is the same across steps does not restart
        // this effect; a change within the delay cancels and restarts the wait.
        delay(83L)
        buttonNameState.value = normalizeText(step.continueButton.buttonText)
      }
    }
  }
}

@Composable
fun WizardHeader(text: String, modifier: Modifier = Modifier) {
  // Centered heading in the theme's h1 style, enlarged to 25sp with a 30sp line height.
  val style = MaterialTheme.typography.h1.copy(fontSize = 25.sp)
  Text(
    text = text,
    modifier = modifier,
    textAlign = TextAlign.Center,
    lineHeight = 30.sp,
    style = style,
  )
}

@Composable
fun WizardButton(text: String, onClick: () -> Unit, primary: Boolean = true) {
  Button(
    text,
    onClick,
    height = getUnit(4),
    padding = PaddingValues(horizontal = getUnit(5)),
    primary = primary,
  )
}

@Composable
fun <T> WizardSelect(items: List<DropdownItem<T>>, selectedValue: T, onSelectedChange: (T) -> Unit) {
  // Each option's own content is wrapped in a row with a minimum height, and its weight stretches
  // it across the dropdown; values are kept unchanged.
  val normalizedItems = items.map { item ->
    DropdownItem(item.value) { selected ->
      Row(Modifier.heightIn(min = getUnit(2.25)).weight(1f), verticalAlignment = Alignment.CenterVertically) {
        item.content(this, selected)
      }
    }
  }
  Select(
    normalizedItems,
    selectedValue,
    onSelectedChange,
    modifier = Modifier.border(1.dp, BORDER_COLOR.current, RoundedCornerShape(getUnit(0.5))).padding(getUnit(1.5)),
    dropdownModifier = Modifier.width(440.dp - DefaultWizardHorizontalPadding * 2),
  )
}

@Composable
fun WizardScope.WizardNavigator(
  backButton: WizardAction? = null,
  skipButton: WizardAction? = null,
) {
  val i18n = LocalI18n.current
  // `SpaceBetween` puts back at the start and skip at the end; an empty box still holds its side
  // when an action is absent.
  Row(
    Modifier.heightIn(min = DefaultWizardNavigatorHeight).fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(contentAlignment = Alignment.TopStart) {
      if (backButton != null) {
        val text = backButton.buttonText ?: i18n.tr("Back")
        // A back action without its own handler steps back through the scope.
        val onClick: (WizardScope) -> Unit = backButton.onClick ?: { scope -> scope.goBack() }
        // The `NavigateBack` hotkey and the icon click run the same handler.
        BoxWithHotkey(NavigateBack, text, {
          onClick(this@WizardNavigator)
        }) {
          IconButton(
            Icon.Expand,
            DefaultWizardNavigatorHeight,
            DefaultWizardNavigatorHeight,
            text,
            {
              onClick(this@WizardNavigator)
            },
            modifier = Modifier.rotate(180f),
          )
        }
      }
    }
    Box(contentAlignment = Alignment.TopStart) {
      if (skipButton != null) {
        val text = skipButton.buttonText ?: i18n.tr("Skip")
        // A skip without its own handler moves forward, so skipping on the last step calls
        // `onFinished`.
        val onClick: (WizardScope) -> Unit = skipButton.onClick ?: { scope -> scope.goForward() }
        LinkButton(text, {
          onClick(this@WizardNavigator)
        })
      }
    }
  }
}

@Composable
fun WizardPager(selectedIndex: Int, count: Int, gradual: Boolean = true, onClick: ((Int) -> Unit)? = null) {
  HorizontalZebra(getUnit(1), content = {
    for (index in 0 until count) {
      // Gradual mode fills every dot up to the current one. For example, with `selectedIndex` 1 of
      // 4, dots 0 and 1 are filled, and the dots are not clickable.
      if (gradual) {
        WizardPagerStep(index <= selectedIndex)
      } else {
        val isSelected = index == selectedIndex
        // In non-gradual mode only the current dot is filled; the others show a hand cursor.
        val cursor = if (isSelected) PointerIcon.Default else PointerIcon.Hand
        val interactionSource = remember { MutableInteractionSource() }
        val handleClick = remember(index, selectedIndex, onClick) {
          {
            // Clicking the current dot does nothing, and with a null `onClick` no dot click does
            // anything.
            if (index != selectedIndex) {
              onClick?.invoke(index)
            }
          }
        }
        WizardPagerStep(
          isSelected,
          Modifier.pointerHoverIcon(cursor).clickable(
            interactionSource = interactionSource,
            indication = NoIndication,
            onClick = handleClick,
          ),
        )
      }
    }
  })
}

@Composable
fun WizardPagerStep(selected: Boolean, modifier: Modifier = Modifier, circleModifier: Modifier = Modifier) {
  // The dot colour animates between primary and the divider colour over 250ms whenever `selected`
  // flips.
  val circleColor by animateColorAsState(
    if (selected) MaterialTheme.colors.primary else DIVIDER_COLOR.current,
    animationSpec = defaultTween(250),
  )
  Box(modifier.size(getUnit(1)), contentAlignment = Alignment.Center) {
    // `CornerSize(50)` is 50 percent, which turns the 0.75-unit surface into a circle centered in
    // a 1-unit box.
    Surface(modifier = circleModifier.size(getUnit(0.75)), shape = MaterialTheme.shapes.small.copy(CornerSize(50)), color = circleColor) {
    }
  }
}
