/*
 * Renders one action's progress as a title row and a linear bar beneath it. Progress values come
 * from the action's value flow, sampled, collected into state and then animated, while its state
 * flow supplies the title and whether a cancel link appears.
 */
package compose.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.i18n.trl
import jewel.unit
import kotlinx.coroutines.flow.sample

// Shows the title of an action, an optional cancel link and a linear progress indicator
// with an animated value.
@Composable
internal fun ProgressBar(actionProgress: ActionProgress) {
    val i18n = LocalI18n.current

    // progress updates are sampled at most every 100 ms before being animated
    val progress = actionProgress.value.sample(100).collectAsState(initial = actionProgress.value.value)
    // Remembered so the animation keeps its current position across recompositions; it starts at
    // the first collected value rather than animating up from zero.
    val animatedProgress = remember { Animatable(progress.value) }
    // Keyed on the sampled value, so each new sample cancels the running animation and restarts it
    // toward the new target.
    LaunchedEffect(progress.value) {
        animatedProgress.animateTo(progress.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
    }

    val state = actionProgress.state.collectAsState()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                text = state.value.title.localize(i18n),
                style = MaterialTheme.typography.body2,
                modifier = Modifier.weight(1f)
            )

            if (state.value.isCancelable) {
                // The message is passed to cancel unlocalized, while the button label is
                // translated here.
                LinkButton(i18n.tr("Cancel")) { actionProgress.cancel(trl("Cancelling…")) }
            }
        }
        // Clipping with half the stroke width as corner radius rounds the ends of the bar.
        val progressStyleModifier = Modifier.padding(top = (0.5).unit).fillMaxWidth().clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        // This tests the raw sampled value, not the animated one, so a value of 0 switches to the
        // indeterminate bar at once.
        if (progress.value <= 0.0001f) {
            LinearProgressIndicator(modifier = progressStyleModifier)
        } else {
            LinearProgressIndicator(progress = animatedProgress.value, modifier = progressStyleModifier)
        }
    }
}
