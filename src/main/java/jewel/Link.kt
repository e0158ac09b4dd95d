/*
 * Renders a clickable text link that runs an optional callback and then opens an optional URL
 * through the OS integration local, showing a hand cursor while enabled. The link colour is picked
 * from the enabled flag, the hover state and the base colour, then handed to the children through
 * the content colour and alpha locals. An optional leading icon sits before the text and an
 * optional external-link marker after it, both sized from the current font size.
 */
package jewel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration

import compose.components.decorations.hoverable
import compose.jewel.cursor

import jewel.icons.Icon
import jewel.icons.icon.ExternalLink

@Composable
fun Link(
	text: String, modifier: Modifier = Modifier,
	url: String? = null, onClick: (() -> Unit)? = null, enabled: Boolean = true,
	leadingIcon: ImageVector? = null, leadingIconSize: Dp? = null, leadingIconModifier: Modifier = Modifier,
	external: Boolean = false,
	color: Color = MaterialTheme.colors.secondary, hoverColor: Color? = null,
) {
	val uriHandler = LocalOsIntegration.current
	val interactionSource = remember { MutableInteractionSource() }
	// This only turns true when the hover modifier below is attached, so without a hover colour it
	// stays false.
	var hovered by remember { mutableStateOf(false) }
	// On click the callback runs before the URL opens, and both fire when both are given; when
	// disabled, neither fires and the hand cursor is off.
	var modifier = modifier
		.clickable(
			interactionSource = interactionSource, indication = NoIndication,
			enabled = enabled, role = Role.Button,
			onClick = {
				onClick?.invoke()
				if (url != null) uriHandler.openUrl(url)
			},
		).cursor(PointerIcon.Hand, enabled = enabled)
	// Hover is tracked only when it can change the colour, that is, when the link is enabled and
	// has a hover colour.
	if (enabled && hoverColor != null)
		modifier = modifier.hoverable(
			onEnter = { hovered = true },
			onExit = { hovered = false },
		)
	Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
		// Disabled wins over hover, so a disabled link with a hover colour still shows onSurface.
		val finalColor = when {
			!enabled -> MaterialTheme.colors.onSurface
			hovered && hoverColor != null -> hoverColor
			else -> color
		}
		// When enabled, the alpha follows the chosen colour's own alpha; otherwise the standard
		// disabled alpha applies.
		CompositionLocalProvider(
			LocalContentAlpha provides if (enabled) finalColor.alpha else ContentAlpha.disabled,
			LocalContentColor provides finalColor,
		) {
			if (leadingIcon != null) {
				// Without an explicit size, the font size's number is used as dp, so 14.sp text
				// gives a 14.dp icon.
				Icon(
					imageVector = leadingIcon, contentDescription = null, // icon is decorative
					modifier = leadingIconModifier.size(leadingIconSize ?: LocalTextStyle.current.fontSize.value.dp),
				)
				Spacer(Modifier.width(1.u))
			}
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(text)
				if (external) {
					Spacer(Modifier.width(0.25.u))
					ExternalLinkIcon()
				}
			}
		}
	}
}

/**
 * Sized like the leading icon and nudged down 1.dp; its description defaults to the translated
 * "Opens in browser" text.
 */
@Composable
fun ExternalLinkIcon(
	modifier: Modifier = Modifier,
	description: String? = LocalI18n.current.tr("Opens in browser"),
) = Icon(
	imageVector = Icon.ExternalLink, contentDescription = description,
	modifier = modifier
		.padding(top = 1.dp)
		.size(LocalTextStyle.current.fontSize.value.dp),
)
