/*
 * Shows the progress of an ActionProgress as a title row above a bar. The progress flow is sampled
 * and collected, then fed to an Animatable so the bar moves smoothly, while the state flow
 * supplies the title and whether cancelling is offered.
 */
package compose.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.i18n.trl
import jewel.unit
import kotlinx.coroutines.flow.sample

// The ProgressBar composable draws a linear progress bar with its title and an optional cancel link.
@Composable
private fun ProgressBar(actionProgress: ActionProgress) {
    val i18n = LocalI18n.current
    // Samples at most every 100 ms, so fast updates don't recompose each time; the current value
    // seeds the first frame.
    val progress by actionProgress.value.sample(100).collectAsState(actionProgress.value.value)
    // Created once per composition and seeded with the first progress; later values reach it only
    // through the effect below.
    val animatedProgress = remember { Animatable(progress) }
    // Keyed on progress, so each new sample cancels any running animation and restarts it toward
    // the new target.
    LaunchedEffect(progress) {
        animatedProgress.animateTo(progress, ProgressIndicatorDefaults.ProgressAnimationSpec)
    }
    val state by actionProgress.state.collectAsState()
    Column() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The weight makes the title take the spare width, which keeps the cancel link at the
            // right edge.
            Text(state.title.localize(i18n), Modifier.weight(1f), style = MaterialTheme.typography.body2)
            if (state.isCancelable) {
                LinkButton(i18n.tr("Cancel")) {
                    actionProgress.cancel(trl("Cancelling…"))
                }
            }
        }
        Modifier.padding(top = .5.unit)
            .fillMaxWidth()
            .let {
                // A corner radius of half the stroke width rounds the bar's ends fully.
                it.clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
            }.let {
                // The raw sample, not the animated value, picks the mode: 0.00005 gives an
                // indeterminate bar, while 0.3 gives a determinate bar showing the animated value.
                if (progress <= .0001f) {
                    LinearProgressIndicator(
                        it
                    )
                } else {
                    LinearProgressIndicator(
                        progress = animatedProgress.value,
                        modifier = it
                    )
                }
            }
    }
}
