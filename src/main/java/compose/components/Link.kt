/*
 * Wraps jewel.Link, forwarding every argument unchanged and adding a hover color read from
 * LINK_HOVER_COLOR at composition time.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import unnamed.LINK_HOVER_COLOR

/**
 * The external flag defaults to true exactly when url is non-null and non-empty, so a click-only
 * link without a url shows no external marker unless the caller asks for one.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    leadingIconSize: Dp? = null,
    leadingIconModifier: Modifier = Modifier,
    external: Boolean = !url.isNullOrEmpty(),
) = jewel.Link(
    text = text,
    modifier = modifier,
    url = url,
    onClick = onClick,
    enabled = enabled,
    leadingIcon = leadingIcon,
    leadingIconSize = leadingIconSize,
    leadingIconModifier = leadingIconModifier,
    external = external,
    hoverColor = LINK_HOVER_COLOR.current,
)
