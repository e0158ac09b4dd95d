/*
 * Picks a gradient color pair by hashing the seed into the gradients array; a null seed uses the
 * first entry.
 */
package compose.components

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

internal abstract class ColorPalette {

  public abstract val gradients: Array<Pair<Color, Color>>

  public fun gradient(seed: String?): Pair<Color, Color> {
    val index = seed?.run {
      abs(this.hashCode() % gradients.size)
    } ?: 0

    return gradients[index]
  }
}
