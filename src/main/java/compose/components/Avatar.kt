package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import compose.components.decorations.roundShape

import jewel.getUnit

private val DEFAULT_AVATAR_SIZE = 6.getUnit()

/**
 * An avatar placeholder component. The colour of the placeholder corresponds to the seed, which defaults to the name.
 *
 * @param name Name of the avatar
 * @param seed Optional string used to pick a gradient from the palette
 * @param modifier Optional modifier for the avatar.
 * @param shape The shape of the avatar.
 * @param textColor The color used for the avatar's initials text.
 * @param size The total size to allocate for the avatar within the UI.
 */
@Composable
fun Avatar(
  name: String,
  modifier: Modifier = Modifier,
  seed: String? = name,
  textColor: Color = MaterialTheme.colors.surface,
  size: Dp = DEFAULT_AVATAR_SIZE,
  shape: Shape = roundShape
) {
  // The gradient depends only on the seed, so the same seed always yields the same colours; a null
  // seed is passed through to the palette.
  val (colorA, colorB) = AvatarPalette.gradient(seed)
  val initials: String = Avatars.initials(name)

  // The gradient runs corner to corner across the box and is clipped to the given shape; size is
  // applied after the background.
  Box(
    modifier = modifier.background(Brush.linearGradient(listOf(colorA, colorB)), shape).size(size),
    contentAlignment = Alignment.Center,
  ) {
    // Font size is the avatar size divided by 2.4, so a 48 dp avatar gets 20 sp initials that
    // scale with the box.
    Text(
      text = initials,
      color = textColor,
      fontSize = (size.value / 2.4).sp
    )
  }
}
