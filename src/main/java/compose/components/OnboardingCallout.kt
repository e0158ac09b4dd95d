/*
 * Shows informational onboarding callouts as popups placed beside the composable that calls them.
 * Each step registers itself with the onboarding manager, and the manager's three state flows then
 * decide what is shown: a step appears only while onboarding is unfinished, the step is not
 * processed, and it has the lowest id among the registered unprocessed steps. Saving the step
 * through the scope, whether from the Got it button or from extra content, marks it processed and
 * lets the next step appear. The public functions fix each step's text, arrow placement and
 * visibility.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.window.Popup
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import jewel.Button
import jewel.unit

/** Gap between a callout's arrow and its anchor. */
val DefaultOffset: Dp = 0.5.unit

/** Width of a callout's arrow, padding included. */
val DefaultPaddedArrowWidth: Dp = 2.unit

/**
 * One fixed blue shared by the arrow and the body, so the two read as a single shape.
 */
private val CalloutBackground = Color(0xFF3574F0)

/**
 * One step of the informational onboarding: a popup beside its anchor, shown once, first
 * unfinished step first, until its "Got it" button marks the step done.
 */
@Composable
private fun OnboardingCallout(
    step: InformationalOnboardingSteps,
    text: String,
    calloutAlignment: CalloutAlignment = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    visible: Boolean = true,
    content: @Composable OnboardingCalloutScope.() -> Unit = {},
) {
    val onboardingManager = LocalOnboardingManager.current
    // Collected as state, so any change to onboarding progress recomposes every callout and reruns
    // the choice below.
    val finished by onboardingManager.informationalOnboardingFinished.collectAsState()
    val unprocessed by onboardingManager.unprocessedInformationalSteps.collectAsState()
    val processed by onboardingManager.processedInformationalSteps.collectAsState()
    // Keyed on step, so registration runs once while the callout stays composed, even when it is
    // not visible.
    LaunchedEffect(step) { onboardingManager.registerUnprocessedInformationalStep(step) }
    // Example: with steps 1 and 3 registered and 1 processed, only step 3 shows. A hidden step
    // that is still unprocessed counts as well, so it keeps every later step from showing.
    val shown = visible && !finished && step.id !in processed &&
        unprocessed.filter { it.id !in processed }.minByOrNull { it.id } == step
    if (!shown) return

    // Rebuilt on each composition; saveStep hands this step to the manager.
    val scope = object : OnboardingCalloutScope {
        override fun saveStep() = onboardingManager.saveProcessedInformationalStep(step)
    }
    val density = LocalDensity.current
    // CalloutPositionProvider places the popup from the chosen alignments, with no extra offset.
    Popup(popupPositionProvider = CalloutPositionProvider(calloutAlignment, arrowAlignment, density, DpOffset.Zero)) {
        Column(horizontalAlignment = arrowAlignment.horizontalAlignment) {
            // Only the Bottom alignment draws an arrow, as a strip above the body; other
            // alignments show the body alone.
            if (calloutAlignment == CalloutAlignment.Bottom) {
                Box(Modifier.size(DefaultPaddedArrowWidth, 1.unit).background(CalloutBackground, ArrowShape(ArrowDirection.ToBottom)))
            }
            // The body has a fixed width of 36 units, and its text wraps inside it.
            Column(
                Modifier.width(36.unit).background(CalloutBackground, RoundedCornerShape(1.unit)).padding(2.unit)
            ) {
                Text(text, color = Color.White, style = MaterialTheme.typography.body2)
                // Extra content sits between the text and the button, and may call saveStep
                // itself.
                scope.content()
                Spacer(Modifier.height(1.5.unit))
                // The click marks the step processed, and the processed flow then hides this
                // callout and lets the next one show.
                Button(LocalI18n.current.tr("Got it"), onClick = { scope.saveStep() })
            }
        }
    }
}

/**
 * Uses the default Bottom callout with the arrow centred.
 */
@Composable
fun AvailableToolsCallout() = OnboardingCallout(
    InformationalOnboardingSteps.AvailableTools,
    LocalI18n.current.tr("Install more tools from this list. Each one stays up to date on its own."),
)

@Composable
fun ServicesCallout() = OnboardingCallout(
    InformationalOnboardingSteps.Services,
    LocalI18n.current.tr("Connect services such as Space to reach their projects from here."),
)

@Composable
fun ProjectsDetectedCallout() = OnboardingCallout(
    InformationalOnboardingSteps.ProjectsDetected,
    LocalI18n.current.tr("Your projects were found. Open any of them in its IDE from this tab."),
)

/**
 * Same placement as the others, but with the arrow aligned to the end of the callout.
 */
@Composable
fun FirstIDEInstalledCallout() = OnboardingCallout(
    InformationalOnboardingSteps.FirstIDEInstalled,
    LocalI18n.current.tr("Your IDE is installed. Use this menu for its settings, versions and updates."),
    arrowAlignment = ArrowAlignment.End,
)

/**
 * Shown only while showCallout is true, yet the step is registered and blocks later steps even
 * while hidden; Browse projects saves the step before passing shouldDismissOnboarding to the
 * caller.
 */
@Composable
fun SpaceConnectedCallout(
    showCallout: Boolean,
    shouldDismissOnboarding: Boolean,
    onBrowseProjectsRequest: (Boolean) -> Unit,
) = OnboardingCallout(
    InformationalOnboardingSteps.SpaceConnected,
    LocalI18n.current.tr("Space is connected. Its projects are listed in the Projects tab."),
    arrowAlignment = ArrowAlignment.Start,
    visible = showCallout,
) {
    // White like the callout's text: the theme's link colour is the callout's own blue.
    jewel.Link(LocalI18n.current.tr("Browse projects"), color = Color.White, onClick = {
        saveStep()
        onBrowseProjectsRequest(shouldDismissOnboarding)
    })
}
