/*
 * Shows the title of the navigator's current entry as white, full-width text. Because current is
 * collected as Compose state, a change of entry recomposes the header with the new title.
 */
package components.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import compose.navigation.Navigator
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

/**
 * Компонент для отображения заголовков для представлений
 */

class ViewHeaderTitle(private val navigator: Navigator) {
    @Composable
    operator fun invoke() {
        // Collecting as state subscribes this composable, so reading value below re-runs it
        // whenever current changes.
        val current = navigator.current.collectAsState()

        // The padding order is start, top, end, bottom: horizontal padding on both sides, zero at
        // the top and vertical padding only below.
        Text(
            text = current.value.title,
            modifier = Modifier.padding(APP_HORIZONTAL_PADDING, 0.unit, APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING).fillMaxWidth(),
            color = Color.White
        )
    }
}
