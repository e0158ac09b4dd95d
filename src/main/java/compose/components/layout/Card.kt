/*
 * Lays out bordered cards built from optional slots. The slot-based Card decides by null checks,
 * so a null slot takes no space and adds no spacer. The text-based Card only builds name and
 * details from two strings and forwards its other arguments to the slot-based one.
 */
package compose.components.layout

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jewel.unit
import unnamed.BORDER_COLOR
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Default of both overloads. Passing null as contentPadding removes all padding instead of falling
 * back to this value.
 */
val defaultCardContentPadding = PaddingValues(2.unit)

/**
 * A framed block: icon or logo at the start; name, header and details stacked beside it, with the
 * addon at the end of that row; buttons below; then the footer.
 */
@Composable
fun Card(
    name: (@Composable () -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    details: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = defaultCardContentPadding,
    icon: (@Composable () -> Unit)? = null,
    logo: (@Composable () -> Unit)? = icon,
    addon: (@Composable () -> Unit)? = null,
    buttons: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    // Padding is applied after the border, so it lies inside the frame. The logo row, the buttons
    // and the footer stand 1.5 units apart.
    Column(
        modifier.fillMaxWidth().border(1.dp, BORDER_COLOR.current, RoundedCornerShape(1.unit))
            .padding(contentPadding ?: PaddingValues(0.dp)),
        verticalArrangement = Arrangement.spacedBy(1.5.unit),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // logo defaults to icon, so callers that pass only icon still see it here. The fixed
            // 5-unit box centres the logo and makes the text column start at the same offset
            // whatever the logo's own size.
            if (logo != null) {
                Box(Modifier.size(5.unit), contentAlignment = Alignment.Center) { logo() }
                Spacer(Modifier.width(1.5.unit))
            }
            // weight(1f) takes the remaining width, which pushes addon to the end of the row.
            Column(Modifier.weight(1f)) {
                // Only name gets the h5 style; header and details keep the surrounding text style.
                ProvideTextStyle(MaterialTheme.typography.h5) { name?.invoke() }
                header?.invoke()
                // The quarter-unit gap is added only when details are present.
                details?.let {
                    Spacer(Modifier.height(0.25.unit))
                    it()
                }
            }
            addon?.invoke()
        }
        // Buttons get their own row, 1 unit apart, and only when the slot is given.
        buttons?.let { Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) { it() } }
        footer?.invoke()
    }
}

/** A card titled with plain text, with a description line below it. */
@Composable
fun Card(
    header: String,
    description: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = defaultCardContentPadding,
    icon: (@Composable () -> Unit)? = null,
    buttons: (@Composable () -> Unit)? = null,
    details: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) = Card(
    name = { Text(header) },
    details = {
        Column {
            // The description always shows, and the caller's details go below it inside the same
            // slot. The base Card therefore puts its quarter-unit spacer before both.
            Text(description, color = SECONDARY_TEXT_COLOR.current)
            details?.invoke()
        }
    },
    modifier = modifier, contentPadding = contentPadding, icon = icon, buttons = buttons, footer = footer,
)
