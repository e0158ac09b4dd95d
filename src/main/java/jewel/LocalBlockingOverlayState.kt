/*
 * Provides a composition local and a wrapper for blocking a window's content. The wrapper
 * publishes its state to descendants and, while the state says displayed, lays a dimmed layer over
 * the content that consumes pointer events. Also provides an elevation overlay that leaves colours
 * unchanged, for popup menus.
 */
package jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

/** The window's blocking overlay, if the window has one. */
val LocalBlockingOverlayState: ProvidableCompositionLocal<BlockingOverlayState?> = compositionLocalOf { null }

/** Popup menus keep the surface colour at any elevation. */
val DropdownElevationOverlay: ElevationOverlay = object : ElevationOverlay {
    // Returning the input colour unchanged turns off Material's elevation-based lightening of
    // surfaces in dark themes.
    @Composable
    override fun apply(color: Color, elevation: Dp): Color = color
}

/**
 * Provides the state to the content and, while it is displayed, dims the content and swallows
 * pointer input on it (popups above stay usable).
 */
@Composable
fun BlockingOverlay(state: BlockingOverlayState, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalBlockingOverlayState provides state) {
        Box {
            content()
            if (state.displayed) {
                // Drawn after the content in the same Box, so it lies on top. fillMaxSize matches
                // the box, whose size comes from the content.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)).pointerInput(Unit) {
                    // Consumes every change of every pointer event, so nothing beneath receives
                    // clicks, drags or scrolls. The loop ends only when the layer leaves
                    // composition.
                    awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
                })
            }
        }
    }
}
