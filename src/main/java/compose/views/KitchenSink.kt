/*
 * Lays out the UI kit catalogue as a zebra-striped column of rows, each a KitchenSinkRow holding
 * one or more component samples. Most samples stand alone. The snackbar row is the exception: its
 * text and text-only flag are remembered in ComponentsList and passed, with a coroutine scope and
 * the snackbar manager, to KitchenSinkRowContent, whose result is then called as a row of its own.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import compose.components.layout.VerticalZebra
import components.layout.View
import jewel.unit

/**
 * The developer catalogue of the UI kit (Ctrl/Cmd+K): one row per component.
 */
@Composable
fun KitchenSink() {
    View {
        ComponentsList()
    }
}

@Composable
fun ComponentsList() {
    // Remembered here, outside the rows, so the typed snackbar text and the checkbox survive
    // recompositions of the row.
    val snackbarText = remember { mutableStateOf(TextFieldValue()) }
    val textOnlyChecked = remember { mutableStateOf(false) }
    val snackbarRow = KitchenSinkRowContent(
        snackbarText, "Snackbar text", textOnlyChecked, rememberCoroutineScope(), LocalSnackbarManager.current,
    )
    VerticalZebra(step = 2.unit) {
        KitchenSinkRow {
            KitchenSinkButtonRowContent(this)
            // Sample objects expose Content in their own receiver scope, hence with(...) {
            // Content() }.
            with(PrimaryButton) { Content() }
        }
        KitchenSinkRow {
            with(PrimaryDisabledButton) { Content() }
            with(TextButton) { Content() }
        }
        KitchenSinkRow { ButtonDisabledComponent(this) }
        KitchenSinkRow { with(DefaultDangerDisabledButton) { Content() } }
        KitchenSinkRow { KitchenSinkDangerButtonRow() }
        KitchenSinkRow {
            KitchenSinkLabel()
            KitchenSinkLink()
            KitchenSinkLinkDisabled()
            KitchenSinkLinkExternal()
        }
        KitchenSinkRow {
            with(DisabledLinkButton) { Content() }
            with(ExternalLinkButton) { Content() }
        }
        KitchenSinkRow { CheckboxZebraComponent(this) }
        KitchenSinkRow { KitchenSinkColumnContent(this) }
        KitchenSinkRow { RadioGroupComponent(this) }
        KitchenSinkRow { ToggleRowContent() }
        KitchenSinkRow { with(ThemeToggleButtonGroup) { Content() } }
        KitchenSinkRow { ProgressZebraComponent(this) }
        KitchenSinkRow { TaggedTextRowContent() }
        KitchenSinkRow { KitchenSinkAvatarRow() }
        // Not wrapped in KitchenSinkRow: the returned content is called with the zebra's scope and
        // does its own layout.
        snackbarRow(this)
        KitchenSinkRow { KitchenSinkGradualRow() }
    }
}

@Composable
private fun KitchenSinkRow(content: @Composable RowScope.() -> Unit) {
    // The shared row layout puts 2-unit gaps between samples and centres them all vertically.
    Row(horizontalArrangement = Arrangement.spacedBy(2.unit), verticalAlignment = Alignment.CenterVertically, content = content)
}
