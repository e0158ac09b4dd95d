/*
 * Lays out a full app screen as a column: a dark-themed header built from the navigator's back
 * button and title plus optional slots, a body that takes all remaining height, then two bottom
 * bars. Many parameters take their defaults from others, so passing only a footer or an action bar
 * also makes it visible, and passing a description turns on the update slot. The body and the bars
 * are independent, so hiding the body leaves the header and bars in place.
 */
package components.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.defaultTween
import jewel.JewelTheme
import jewel.unit
import navigation.LocalNavigator
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.HEADER_BACKGROUND

/**
 * A screen: a dark header with the back link, the screen's title and the header slots (actions,
 * credentials, description), then the body (scrolling unless told otherwise), then the footer or
 * action bar, which slides in from below while visible.
 */
@Composable
fun View(
    actions: (@Composable RowScope.() -> Unit)? = null,
    scrollable: Boolean = true,
    contentPadding: PaddingValues = defaultViewContentPaddings,
    hasTopPadding: Boolean = true,
    footerContent: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = footerContent,
    hasFooter: Boolean = footer != null,
    actionBar: (@Composable () -> Unit)? = null,
    actionBarVisible: Boolean = actionBar != null,
    credentialsSourceContent: (@Composable () -> Unit)? = null,
    description: (@Composable () -> Unit)? = null,
    updateAvailable: Boolean = description != null,
    whatsnew: (@Composable () -> Unit)? = null,
    hasContent: Boolean = true,
    visibleContent: Boolean = hasContent,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Both header helpers are built from this navigator.
    val navigator = LocalNavigator.current
    Column(Modifier.fillMaxSize()) {
        // Only the header is forced dark; the body and the bars keep the surrounding theme.
        JewelTheme(darkTheme = true) {
            Column(Modifier.fillMaxWidth().background(HEADER_BACKGROUND)) {
                // With hasTopPadding false the header sits flush against whatever is above it.
                if (hasTopPadding) Spacer(Modifier.height(APP_VERTICAL_PADDING))
                ViewHeaderBackButton(navigator)()
                Spacer(Modifier.height(1.unit))
                ViewHeaderTitle(navigator)()
                // Shared by the three optional header slots; it has no top padding because the
                // title already sits above them.
                val headerPadding = Modifier.padding(start = APP_HORIZONTAL_PADDING, end = APP_HORIZONTAL_PADDING, bottom = APP_VERTICAL_PADDING)
                credentialsSourceContent?.let { Box(headerPadding) { it() } }
                // The description shows only while updateAvailable is true, which is the default
                // whenever a description is given, so passing false hides it.
                if (updateAvailable && description != null) Box(headerPadding) { description() }
                actions?.let { Row(headerPadding, verticalAlignment = Alignment.CenterVertically) { it() } }
            }
        }
        // weight(1f) gives the body all the height left after the header and bars, so the bars
        // stay pinned to the bottom even when the content is short.
        Box(Modifier.weight(1f)) {
            // When visibleContent is false the box still takes its space, which keeps the bars at
            // the bottom.
            if (visibleContent) {
                ViewBody(contentPadding, Modifier.fillMaxSize(), scrollable) {
                    // whatsnew comes first in the body, above the content, and scrolls with it.
                    whatsnew?.invoke()
                    content()
                }
            }
        }
        // The footer is placed above the action bar, and each bar animates on its own.
        ViewBottomBar(hasFooter, footer)
        ViewBottomBar(actionBarVisible, actionBar)
    }
}

/**
 * Null content renders nothing whatever visible says; otherwise the bar slides in from below by
 * its own height and slides back down to leave.
 */
@Composable
private fun ViewBottomBar(visible: Boolean, content: (@Composable () -> Unit)?) {
    if (content == null) return
    AnimatedVisibility(
        visible,
        enter = slideIn(defaultTween(), ViewFooterSlideInOffset),
        exit = slideOut(defaultTween(), ViewFooterSlideOutOffset),
    ) {
        ViewFooter { content() }
    }
}
