/*
 * Draws a rounded rectangle of the given colour that fades between full and 40% opacity while
 * animating. solidColorOnTop uses compositeOver to give the opaque colour that a translucent
 * colour shows over a background.
 */
package compose.views

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

import jewel.unit

/**
 * A placeholder block standing for content (text lines, an icon) in previews; while animating it
 * pulses.
 */
@Composable
internal fun SkeletonRectangle(color: Color, modifier: Modifier = Modifier, animating: Boolean = true) {
  // An 800 ms linear tween that reverses each time, so alpha goes 1 → 0.4 → 1 every 1.6 s. Without
  // animation no transition is created and alpha stays 1.
  val alpha = if (animating) {
    rememberInfiniteTransition().animateFloat(1f, 0.4f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse)).value
  } else 1f
  // Alpha is applied before the background, so the whole block fades; the corners are rounded by a
  // quarter unit.
  Box(modifier.alpha(alpha).background(color, RoundedCornerShape(0.25.unit)))
}

/** This colour laid over [background], as the opaque colour that shows. */
internal fun Color.solidColorOnTop(background: Color): Color = compositeOver(background)
