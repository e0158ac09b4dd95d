/*
 * Provides building blocks for list rows: two size presets, a one-line title that can carry an
 * inline icon, and large and small rows that can be clicked. The title icon travels as an
 * InlineTextContent map keyed by TITLE_ICON_ID, so getTitleIconContent and ItemTitle must agree on
 * that id. Both rows highlight on hover through a Boolean state that the hoverable callbacks set.
 * LargeItem lets the caller own that state and ranks selection above hover.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package compose.components.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import compose.components.decorations.SecondaryText
import compose.components.decorations.hoverable
import compose.jewel.TooltipArea
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HOVER_BACKGROUND
import unnamed.MENU_HOVER_BACKGROUND

/** Sizes of list items: their icon and their least height. */
enum class ItemSize(val iconSize: Dp, val minHeight: Dp) {
    /**
     * Small rows: a 2-unit icon in a row at least 4 units high.
     */
    S(2.unit, 4.unit),
    /**
     * Large rows: a 4-unit icon in a row at least 7 units high.
     */
    L(4.unit, 7.unit),
}

/**
 * The one key that links the placeholder appended in ItemTitle to the map built by
 * getTitleIconContent.
 */
private const val TITLE_ICON_ID = "titleIcon"

/** Inline content for an icon put after an item's title. */
fun getTitleIconContent(content: @Composable () -> Unit): Map<String, InlineTextContent> =
    mapOf(TITLE_ICON_ID to InlineTextContent(Placeholder(1.em, 1.em, PlaceholderVerticalAlign.TextCenter)) { content() })

/**
 * An item's name, on one line; with showIcon the inline icon of labelContent follows it, with
 * iconDescription as its tooltip. A subtitle goes below in the secondary colour.
 */
@Composable
fun ItemTitle(
    name: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    cloned: Boolean = false,
    tooltip: String? = null,
    icon: Map<String, InlineTextContent> = emptyMap(),
    isClonedFromSpace: Boolean = cloned,
    titleExtraContentTooltip: String? = tooltip,
    titleExtraContent: Map<String, InlineTextContent> = icon,
    showIcon: Boolean = isClonedFromSpace,
    iconDescription: String? = titleExtraContentTooltip,
    labelContent: Map<String, InlineTextContent> = titleExtraContent,
) {
    // showIcon defaults, through isClonedFromSpace, to cloned; labelContent defaults, through
    // titleExtraContent, to icon; iconDescription defaults, through titleExtraContentTooltip, to
    // tooltip. Any of these names may therefore be used.
    Column(modifier) {
        val title = buildAnnotatedString {
            append(name)
            // The icon is appended only when showIcon is set and a map was given, with a
            // separating space before it.
            if (showIcon && labelContent.isNotEmpty()) {
                append(" ")
                // The description, or an empty string when it is null, is given as the
                // placeholder's alternate text.
                appendInlineContent(TITLE_ICON_ID, iconDescription ?: "")
            }
        }
        // The icon is part of the same one-line string, so a long name can be ellipsised before
        // the icon is reached.
        val text: @Composable () -> Unit = {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, inlineContent = labelContent)
        }
        // The tooltip wraps the whole title, not only the icon. It appears only when showIcon is
        // set and a description exists.
        if (showIcon && iconDescription != null) TooltipArea(iconDescription, content = text) else text()
        subtitle?.let { SecondaryText(it, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * A list row with a large icon, a title with info below it and, at the end, the additional
 * content (a menu). It is highlighted while hovered (hoveredState follows the pointer) or selected.
 */
@Composable
fun LargeItem(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    isSelected: Boolean = false,
    hoveredState: MutableState<Boolean> = remember { mutableStateOf(false) },
    icon: (@Composable (Dp) -> Unit)? = null,
    dragIcon: (@Composable () -> Unit)? = null,
    additionalContent: (@Composable RowScope.() -> Unit)? = null,
    info: (@Composable ColumnScope.() -> Unit)? = null,
    menu: (@Composable RowScope.() -> Unit)? = additionalContent,
    description: (@Composable ColumnScope.() -> Unit)? = info,
) {
    // Selection wins over hover, so a row that is both selected and hovered uses
    // MENU_HOVER_BACKGROUND.
    val background = when {
        isSelected -> MENU_HOVER_BACKGROUND.current
        hoveredState.value -> HOVER_BACKGROUND.current
        else -> Color.Transparent
    }
    // Modifier order matters. The background comes before the padding, so it fills the padded
    // area. clickable also comes before the padding, so the padding is part of the click target.
    Row(
        modifier.fillMaxWidth().heightIn(min = ItemSize.L.minHeight).background(background)
            .hoverable(onEnter = { hoveredState.value = true }, onExit = { hoveredState.value = false })
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 2-unit box is laid out even without a dragIcon, so rows with and without a drag
        // handle keep their icons and titles aligned.
        Box(Modifier.width(2.unit)) { dragIcon?.invoke() }
        if (icon != null) {
            // The icon lambda receives the box size so it can draw to fit.
            Box(Modifier.size(ItemSize.L.iconSize), contentAlignment = Alignment.Center) { icon(ItemSize.L.iconSize) }
            Spacer(Modifier.width(1.5.unit))
        }
        Column(Modifier.weight(1f)) {
            title()
            // description (default info) and menu (default additionalContent) are invoked with the
            // Column and Row scopes, so they can use weight or align.
            description?.invoke(this)
        }
        menu?.invoke(this)
    }
}

/** A compact list row: a title and, at the end, a small slot (usually an icon). */
@Composable
fun SmallItem(
    title: @Composable () -> Unit,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    end: (@Composable (Dp) -> Unit)? = null,
) {
    // SmallItem keeps its hover state privately; callers cannot observe or set it.
    var hovered = remember { mutableStateOf(false) }
    Row(
        modifier.fillMaxWidth().heightIn(min = ItemSize.S.minHeight)
            .background(if (hovered.value) HOVER_BACKGROUND.current else Color.Transparent)
            .hoverable(onEnter = { hovered.value = true }, onExit = { hovered.value = false })
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.5.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { title() }
        // end receives the small icon size, 2 units.
        end?.invoke(ItemSize.S.iconSize)
    }
}
