/*
 * Holds the colour pairs that Avatar draws behind the initials. Avatar calls
 * AvatarPalette.gradient(seed) to choose one pair for a given seed.
 */
package compose.components

import androidx.compose.ui.graphics.Color

internal object AvatarPalette : ColorPalette() {
  /**
   * Each entry is a start and end colour for a linear gradient, which Avatar destructures into
   * colorA and colorB. The second entry uses the same colour twice, so that choice draws as a flat
   * fill.
   */
  override val gradients =
    arrayOf(
      Color(0xFF60A800) to Color(0xFFD5CA00),
      Color(0xFF0A81F6) to Color(0xFF0A81F6),
      Color(0xFFAB3AF2) to Color(0xFFE40568),
      Color(0xFF21D370) to Color(0xFF03E9E1),
      Color(0xFF765AF8) to Color(0xFF5A91F8),
      Color(0xFF9F2AFF) to Color(0xFFE9A80B),
      Color(0xFF3BA1FF) to Color(0xFF36E97D),
      Color(0xFF9E54FF) to Color(0xFF0ACFF6),
      Color(0xFFD50F6B) to Color(0xFFE73AE8),
      Color(0xFF00C243) to Color(0xFF00FFFF),
      Color(0xFFB345F1) to Color(0xFF669DFF),
      Color(0xFFED5502) to Color(0xFFE73AE8),
      Color(0xFF4BE098) to Color(0xFF627FFF),
      Color(0xFF765AF8) to Color(0xFFC059EE),
      Color(0xFFED358C) to Color(0xFFDBED18),
      Color(0xFF168BFA) to Color(0xFF26F7C7),
      Color(0xFF9039D0) to Color(0xFFC239D0),
      Color(0xFFED358C) to Color(0xFFF9902E),
      Color(0xFF9D4CFF) to Color(0xFF39D3C3),
      Color(0xFF9F2AFF) to Color(0xFFFD56FD),
      Color(0xFFFF7500) to Color(0xFFFFCA00),
    )
}
