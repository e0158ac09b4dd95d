/*
 * Shared layout pieces for screens, together with their paddings. ViewBody picks either a plain
 * padded column or ScrollableColumn, which pairs a verticalScroll column with the app's scrollbar
 * laid over its end. ViewFooter pads the full width and passes the content to ViewFooterBody. The
 * padding values here are also View's defaults.
 */
package components.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.remember
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.components.VerticalScrollbar
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DIVIDER_COLOR
import unnamed.HEADER_BACKGROUND

/**
 * The app paddings, applied on both sides of each axis.
 */
val defaultViewContentPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
/**
 * Vertical only, so delimiters get space above and below but none at the sides.
 */
val viewDelimiterDefaultPadding = PaddingValues(vertical = 2.unit)

/** A thin horizontal line between parts of a view. */
@Composable
fun ViewDelimiter(contentPadding: PaddingValues = viewDelimiterDefaultPadding) {
    // The padding sits outside the line, so the 1 dp line spans whatever width is left.
    Divider(Modifier.padding(contentPadding), color = DIVIDER_COLOR.current, thickness = 1.dp)
}

/** The strip under the window's title bar, in the header colour unless told otherwise. */
@Composable
fun ViewTopSpacer(color: Color = HEADER_BACKGROUND, height: Dp = 1.unit) {
    Spacer(Modifier.fillMaxWidth().height(height).background(color))
}

/** A column that scrolls vertically, with the app's scrollbar at its end while it can scroll. */
@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(modifier) {
        // Padding is applied inside the scroll, so it scrolls with the content instead of staying
        // fixed.
        Column(Modifier.fillMaxWidth().verticalScroll(scrollState).padding(contentPadding), content = content)
        // maxValue is 0 while the content fits, so the scrollbar shows only when there is
        // something to scroll; the Box overlays it on the column instead of giving it width.
        VerticalScrollbar(scrollState.maxValue > 0, rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd))
    }
}

/** The main part of a view, padded like the app. */
@Composable
fun ViewBody(
    contentPadding: PaddingValues = defaultViewContentPaddings,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A non-scrolling body puts the padding on the given modifier, and content taller than the
    // space cannot be scrolled.
    if (scrollable) ScrollableColumn(modifier, contentPadding = contentPadding, content = content)
    else Column(modifier.padding(contentPadding), content = content)
}

/** The bottom bar of a view: a delimiter, then its actions in a row. */
@Composable
fun ViewFooter(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so its own settings apply before the full width and app
    // padding; the result of ViewFooterBody is invoked at once.
    ViewFooterBody(modifier.fillMaxWidth().padding(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING), content)()
}
