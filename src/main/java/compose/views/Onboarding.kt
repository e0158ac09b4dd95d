/*
 * Shows a three-step onboarding wizard: a welcome screen with a Skottie animation, a license
 * agreement with a usage-statistics opt-in, and a configuration page for language, tool
 * localization and theme. The step index comes from the onboarding manager's flow and is clamped
 * before it is handed to Wizard. Wizard's callbacks write the index back, and finishing also
 * navigates to the main screen. The statistics choice is held in local state and written to
 * settings only when the license is accepted. The configuration page writes straight into the
 * shared settings flow with update, so each change applies at once.
 */
package compose.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import com.jetbrains.toolbox.fus.Fus
import compose.components.DEFAULT_BLINKER_SIZE
import compose.components.EuaText
import compose.components.Wizard
import compose.components.WizardAction
import compose.components.WizardHeader
import compose.components.WizardScope
import compose.components.WizardSelect
import compose.components.WizardStepItem
import compose.components.DefaultWizardTopPadding
import compose.components.decorations.SecondaryText
import compose.components.decorations.defaultTween
import compose.components.layout.HorizontalZebra
import compose.jewel.SkottieAnimation
import jewel.Checkbox
import jewel.DropdownItem
import jewel.JewelTheme
import jewel.Label
import jewel.NoIndication
import jewel.unit
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import org.jetbrains.skia.skottie.Animation
import unnamed.APP_VERTICAL_PADDING
import unnamed.BORDER_COLOR
import unnamed.FeatureColor

/**
 * Each theme preview tile is 13.25 by 8 units. ThemeItemPlaceholder splits the tile into two
 * halves of height ThemeItemHeight / 2 minus 1.dp.
 */
private val ThemeItemWidth = 13.25.unit
private val ThemeItemHeight = 8.unit
private val ThemeItemCornerRadius = 1.unit
/**
 * Read through .current when tinting the secondary skeleton bars of the theme previews. It is
 * internal rather than private, so the rest of the module can see it.
 */
internal val ThemeItemSecondaryTextColor = FeatureColor(
    Color(0xFFB9B9B9),
    Color(0xFF989899),
)

@Composable
fun Onboarding() {
  val endUserAgreementManager = LocalEndUserAgreementManager.current
  val onboardingManager = LocalOnboardingManager.current
  val statisticsManager = LocalStatisticsManager.current
  val settingsManager = LocalSettingsManager.current
  val window = LocalApplicationWindow.current
  val navigator = LocalNavigator.current

  val i18n = LocalI18n.current

  val coroutineScope = rememberCoroutineScope()

  // The persisted index can fall outside the step list, for example after the final step stores
  // one past the end, so it is clamped at the Wizard call.
  val currentStepIndex: Int by onboardingManager.currentTechnicalStep.collectAsState()

  // Seeded once from settings on first composition and not re-keyed, so later settings changes do
  // not reset it. It lives here rather than in EndUserAgreementStep so the accept action can read
  // it.
  var allowStats by remember { mutableStateOf(settingsManager.settings.value.statistics.enabled) }

  // Remembered so the lambda survives recomposition. It is used by the one-time LaunchedEffect at
  // the end of Onboarding.
  val saveLocalizeTools: (Boolean) -> Unit = remember {
    callback@{ localizeTools ->
      settingsManager.settings.update {
        it.copy(tools = it.tools.copy(localizeTools = localizeTools))
      }
    }
  }

  // Rebuilt on every recomposition, so the button lambdas always capture the current allowStats.
  // The first item passes null for its first two positional arguments.
  val steps = listOf(
    WizardStepItem(
      null,
      null,
      content = {
        WelcomeStep()
      }
    ),
    WizardStepItem(
      skipButton = null,
      backButton = WizardAction(i18n.tr("Exit")) {
        // Declining the agreement leaves the app; onboarding state is left unchanged, so the EULA
        // step is shown again next time.
        coroutineScope.launch { OnboardingStepsExit(statisticsManager)() }
      },
      continueButton = WizardAction(i18n.tr("Accept License Agreement")) {
        // The statistics choice reaches settings only here. Toggling the checkbox and then
        // choosing Exit never writes it.
        endUserAgreementManager.accepted = true
        settingsManager.settings.update {
          it.copy(statistics = it.statistics.copy(enabled = allowStats))
        }
        goForward()
      },
      content = {
        EndUserAgreementStep(allowStats = allowStats, onAllowStatsChange = { allowStats = it })
      }
    ),
    WizardStepItem(
      backButton = null,
      skipButton = null,
      continueButton = WizardAction(i18n.tr("Get started")) {
        goForward()
      },
      content = {
        Configure()
      }
    )
  )

  // With three steps the range is 0..2. A stored 3 becomes 2 and a negative value becomes 0.
  val normalizedCurrentStepIndex = currentStepIndex.coerceIn(0, steps.size - 1)

  // The first callback stores whichever index Wizard reports. The second stores currentIndex + 1
  // (3 when finishing from step 2) and then navigates to Screen.Main with the flag true.
  Wizard(
    steps,
    normalizedCurrentStepIndex,
    { currentIndex -> onboardingManager.saveCurrentTechnicalStep(currentIndex) },
    { currentIndex ->
      val nextIndex = currentIndex + 1
      onboardingManager.saveCurrentTechnicalStep(nextIndex)
      navigator.navigate(Screen.Main, true)
    }
  )

  // Keyed on Unit, so it runs once when Onboarding enters composition. It turns localizeTools on
  // if it is off, so the Configure checkbox starts checked, and the user can still clear it there.
  LaunchedEffect(Unit) {
    if (!settingsManager.settings.value.tools.localizeTools) {
      saveLocalizeTools(true)
    }
  }
}

@Composable
fun WizardScope.WelcomeStep() {
  val density = LocalDensity.current
  val i18n = LocalI18n.current
  // Loaded once through the context class loader, and `use` closes the stream. A missing resource
  // yields null, and the animation area then stays empty.
  val animationRawContent = remember {
    Thread.currentThread().contextClassLoader.getResourceAsStream("onboarding/welcome-animation.json")
      ?.use { String(it.readAllBytes()) }
  }

  // Holds dp despite the name, because it is compared with a height divided by density and
  // rendered with .dp. It starts at 254 and only ever shrinks, so it does not grow back if the
  // window gets taller.
  var animationSizeInPx by remember { mutableStateOf(254f) }
  var animationState: Animation? by remember { mutableStateOf(null) }

  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Takes the leftover height. The measured pixel height is divided by density to get dp: 400 px
    // at density 2 gives 200, which is below 254, so the size drops to 200.
    Box(
      modifier = Modifier.weight(1f).fillMaxWidth().onGloballyPositioned { coordinates ->
        val containerHeightInPx = coordinates.size.height / density.density

        // shrink the animation when the available height is smaller than its current size
        if (containerHeightInPx < animationSizeInPx) {
          animationSizeInPx = containerHeightInPx
        }
      },
      contentAlignment = Alignment.Center
    ) {
      // Nothing is drawn until the LaunchedEffect below has parsed the JSON. The scale fits the
      // larger animation side into the target size in pixels: a target of 200 dp, a 500-wide
      // animation and density 2 give 200 / 500 * 2 = 0.8.
      animationState?.let { animation ->
        val inputSize = animation.height.coerceAtLeast(animation.width)
        val animationScale = animationSizeInPx / inputSize * density.density

        SkottieAnimation(
          animation,
          false,
          animationScale,
          Modifier.size(animationSizeInPx.dp)
        )
      }
    }

    Spacer(Modifier.height(APP_VERTICAL_PADDING))

    Spacer(Modifier.height(withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp))

    Spacer(Modifier.height(withVerticalRatio(8).dp))

    WizardHeader(i18n.tr("Welcome to {{appName}}", "appName" to "Toolbox App"))

    Spacer(Modifier.height(withVerticalRatio(20).dp))

    SecondaryText(
      i18n.tr("Easily access and update your JetBrains tools every day"),
      modifier = Modifier.width(256.dp),
      style = MaterialTheme.typography.body1.copy(lineHeight = 19.sp),
      textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(withVerticalRatio(36).dp))
  }

  // Parsing happens after the first composition, inside the effect coroutine. Setting the state
  // triggers the recomposition that shows the animation.
  LaunchedEffect(Unit) {
    animationState = animationRawContent?.let { Animation.makeFromString(it) }
  }
}

/**
 * Stateless: the checkbox value and its change handler are hoisted to Onboarding, whose continue
 * action reads the value.
 */
@Composable
fun WizardScope.EndUserAgreementStep(allowStats: Boolean, onAllowStatsChange: (Boolean) -> Unit) {
  val i18n = LocalI18n.current
  Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
    Spacer(Modifier.height(withVerticalRatio(34).dp))

    // Weight 1f lets the agreement text fill the height left between the spacers, which keeps the
    // checkbox row at the bottom.
    EuaText(
      Modifier.weight(1f),
      PaddingValues(horizontal = 0.dp, vertical = withVerticalRatio(DEFAULT_BLINKER_SIZE.value.toInt()).dp)
    )

    Spacer(Modifier.height(withVerticalRatio(28).dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
      Checkbox(i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
               allowStats,
               { onAllowStatsChange(it) })
    }
  }
}

/**
 * Reads settings as Compose state, and every control here writes back through update. The UI then
 * redraws from the new settings value rather than from local state.
 */
@Composable
fun WizardScope.Configure() {
  val settingsManager = LocalSettingsManager.current
  val statisticsManager = LocalStatisticsManager.current

  val i18n = LocalI18n.current

  val settings by settingsManager.settings.collectAsState()

  // One dropdown entry per supported language. When the content lambda gets selected = true, only
  // the title is drawn. Otherwise the row is at least 200.dp wide and community languages carry a
  // baseline-aligned tag.
  val items = settings.supportedLanguages.map { language ->
    DropdownItem(language) { selected ->
      if (selected) {
        Text(language.title)
      }
      else {
        Row(modifier = Modifier.widthIn(min = 200.dp)) {
          Text(language.title, modifier = Modifier.alignByBaseline().weight(1f))
          if (language.isCommunity) {
            Spacer(Modifier.width(2.unit))
            SecondaryText(i18n.tr("community"), modifier = Modifier.alignByBaseline())
          }
        }
      }
    }
  }

  Column {
    Spacer(Modifier.height(withVerticalRatio(52).dp))

    WizardHeader(i18n.tr("Configure"))

    Spacer(Modifier.height(withVerticalRatio(28).dp))

    Label(i18n.tr("Language:"))

    Spacer(Modifier.height(withVerticalRatio(12).dp))

    // The statistics event is logged before the settings update, for every selection the select
    // reports.
    WizardSelect(items, settings.ui.language) { selectedLanguage ->
      statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, OnboardingConfigureLanguageLambda(selectedLanguage))
      settingsManager.settings.update { currentSettings ->
        currentSettings.copy(ui = currentSettings.ui.copy(language = selectedLanguage))
      }
    }

    Spacer(Modifier.height(withVerticalRatio(12).dp))
    Row(Modifier.fillMaxWidth()) {
      // Writes the same localizeTools field that Onboarding forces to true on entry.
      Checkbox(i18n.tr("Use the same language for all tools"), settings.tools.localizeTools, { localizeTools ->
        settingsManager.settings.update {
          it.copy(tools = it.tools.copy(localizeTools = localizeTools))
        }
      })
    }

    Spacer(Modifier.height(withVerticalRatio(28).dp))
    Label(i18n.tr("Theme:"))
    Spacer(Modifier.height(withVerticalRatio(12).dp))
    // The current theme is passed down, and a new pick replaces ui.theme in settings.
    ThemeSelector(settings.ui.theme) { newTheme ->
      settingsManager.settings.update {
        it.copy(ui = it.ui.copy(theme = newTheme))
      }
    }
  }
}

/**
 * Shows two or three tiles 21.dp apart. The System tile appears only when the theme manager
 * reports support for it, and each tile's selected flag is a plain equality check against
 * selectedTheme.
 */
@Composable
fun ThemeSelector(selectedTheme: Theme, onSelect: (Theme) -> Unit) {
  val themeManager = LocalThemeManager.current
  HorizontalZebra(21.dp, Modifier.selectableGroup()) {
    if (themeManager.isSystemThemeSupported()) {
      ThemeItem(Theme.System, selectedTheme == Theme.System, onSelect)
    }
    ThemeItem(Theme.Light, selectedTheme == Theme.Light, onSelect)
    ThemeItem(Theme.Dark, selectedTheme == Theme.Dark, onSelect)
  }

}

/**
 * Draws one half of a preview tile. The top half rounds its upper corners and the bottom half its
 * lower ones. Each half shifts its content 1.5.dp toward the tile's centre. Each half is 1.dp
 * narrower and shorter than its share, so both halves fit inside the tile border.
 */
@Composable
private fun ThemeItemPlaceholder(top: Boolean, darkTheme: Boolean) {
  val shape = if (top) {
    RoundedCornerShape(ThemeItemCornerRadius, ThemeItemCornerRadius, 0.dp, 0.dp)
  }
  else {
    RoundedCornerShape(0.dp, 0.dp, ThemeItemCornerRadius, ThemeItemCornerRadius)
  }
  val offsetY = if (top) 1.5.dp else -(1.5.dp)

  // Wrapping in JewelTheme makes MaterialTheme.colors below resolve to the palette for darkTheme,
  // not the app's active theme.
  JewelTheme(darkTheme) {
    Box(
      Modifier.background(MaterialTheme.colors.background, shape)
        .size(ThemeItemWidth - 1.dp, ThemeItemHeight / 2 - 1.dp),
      contentAlignment = Alignment.Center
    ) {
      // A small square and two rows of bars mimic an icon beside text lines. Every rectangle
      // passes animating = false, so the preview is static.
      HorizontalZebra(0.75.unit, Modifier.offset(y = offsetY), Alignment.CenterVertically) {
        SkeletonRectangle(
          MaterialTheme.colors.onBackground.copy(alpha = 0.5f).solidColorOnTop(MaterialTheme.colors.background),
          Modifier.size(2.unit),
          animating = false
        )

        Column {
          Row(Modifier.height(1.unit), verticalAlignment = Alignment.CenterVertically) {
            SkeletonRectangle(
              MaterialTheme.colors.onBackground.copy(alpha = 0.5f).solidColorOnTop(MaterialTheme.colors.background),
              Modifier.size(3.unit, 0.5.unit),
              animating = false
            )
            Spacer(Modifier.width(0.5.unit))
            SkeletonRectangle(
              ThemeItemSecondaryTextColor.current.solidColorOnTop(MaterialTheme.colors.background),
              Modifier.size(7.unit, 0.5.unit),
              animating = false
            )
          }
          Row(Modifier.height(1.unit), verticalAlignment = Alignment.CenterVertically) {
            SkeletonRectangle(
              MaterialTheme.colors.onBackground.copy(alpha = 0.5f).solidColorOnTop(MaterialTheme.colors.background),
              Modifier.size(4.5.unit, 0.5.unit),
              animating = false
            )
            Spacer(Modifier.width(0.5.unit))
            SkeletonRectangle(
              ThemeItemSecondaryTextColor.current.solidColorOnTop(MaterialTheme.colors.background),
              Modifier.size(1.5.unit, 0.5.unit),
              animating = false
            )
            Spacer(Modifier.width(0.5.unit))
            SkeletonRectangle(
              ThemeItemSecondaryTextColor.current.solidColorOnTop(MaterialTheme.colors.background),
              Modifier.size(1.5.unit, 0.5.unit),
              animating = false
            )
          }
        }
      }
    }

  }
}

/**
 * The border colour and width both animate with defaultTween(120) when selection changes, moving
 * between 1 and 2 dp and between the border colour and the primary colour.
 */
@Composable
fun ThemeItem(theme: Theme, selected: Boolean, onClick: (Theme) -> Unit) {
  val borderColor by animateColorAsState((if (selected) MaterialTheme.colors.primary else BORDER_COLOR.current), defaultTween(120))
  val borderWidth by animateFloatAsState(if (selected) 2f else 1f, defaultTween(120))
  val i18n = LocalI18n.current
  // The else branch covers System and any other Theme value.
  val label = when (theme) {
    Theme.Light -> i18n.tr("Light")
    Theme.Dark -> i18n.tr("Dark")
    else -> i18n.tr("System")
  }

  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Column(
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
      modifier = Modifier.pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
        .selectable(
          selected,
          interactionSource = remember { MutableInteractionSource() },
          indication = NoIndication,
          role = Role.RadioButton
        ) {
          // Clicking an already selected tile does nothing. The hand cursor is likewise shown only
          // on unselected tiles.
          if (!selected) onClick(theme)
        }
        .border(borderWidth.dp, borderColor, RoundedCornerShape(ThemeItemCornerRadius))
        .size(ThemeItemWidth, ThemeItemHeight)
    ) {
      // The top half is dark only for Dark, while the bottom half is dark for everything except
      // Light. System therefore shows a light top over a dark bottom.
      ThemeItemPlaceholder(true, theme == Theme.Dark)
      ThemeItemPlaceholder(false, theme != Theme.Light)
    }
    Spacer(Modifier.height(1.unit))
    Label(label)
  }
}
