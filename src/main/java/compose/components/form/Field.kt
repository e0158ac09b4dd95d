/*
 * Builds a form field in Compose: an optional label row, a control row with the input and optional
 * leading and trailing actions, and an optional description in secondary text style. Field splits
 * one PaddingValues into vertical padding on its Column and start/end paddings passed to
 * FieldLabel, FieldControl and FieldDescription, so the parts line up horizontally. When a leading
 * action exists, hovering anywhere over the column sets a shared remembered flag that fades that
 * action in and out. The formField modifier reads the highlighted field from a composition local
 * and applies land and highlight to the field whose id matches.
 */
package compose.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import compose.components.decorations.FastFadeInOut
import compose.components.decorations.highlight
import compose.components.decorations.hoverable
import compose.components.decorations.land
import compose.components.layout.VerticalZebra
import compose.components.layout.VerticalZebraScope

import jewel.unit

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

val DefaultFieldPaddings = PaddingValues(APP_HORIZONTAL_PADDING, 1.25.unit)
/**
 * Same as the defaults but 2.5 units more at the start; resolving with Ltr only reads the start
 * and end values as given, and the new PaddingValues is still start/end relative.
 */
val ChildFieldPaddings = with(DefaultFieldPaddings) {
    PaddingValues(
        calculateStartPadding(LayoutDirection.Ltr) + 2.5.unit,
        calculateTopPadding(),
        calculateEndPadding(LayoutDirection.Ltr),
        calculateBottomPadding()
    )
}

/**
 * Used as the gap below the label, above the description, and passed to VerticalZebra inside the
 * description.
 */
val ENTRY_VERTICAL_PADDING = 0.75.unit


/**
 * defaultFactory supplies the value wherever no provider is present above the caller.
 */
val LocalHighlightedFormField: ProvidableCompositionLocal<HighlightedFormField> =
    compositionLocalOf(defaultFactory = LocalHighlightedFormFieldDefault)

/**
 * Form field
 *
 * @param modifier field modifier
 * @param paddings inner paddings of field
 * @param label [label] is top composable inside field
 * @param leadingAction leading action, shown while the control row is hovered
 * @param trailingAction refers to trailing action
 * @param controlVerticalAlignment vertical alignment of the control row
 * @param descriptionModifier modifier of the description
 * @param description description inside of field
 * @param input the field's input control
 */
@Composable
fun Field(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: (@Composable RowScope.() -> Unit)? = null,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    controlVerticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    descriptionModifier: Modifier = Modifier,
    description: (@Composable VerticalZebraScope.() -> Unit)? = null,
    input: @Composable RowScope.() -> Unit
) {
    // Written by the Column's hover callbacks and read by FieldControl as leadingActionVisible.
    val controlHover = remember { mutableStateOf(false) }
    Column(
        modifier
            .padding(
                top = paddings.calculateTopPadding(),
                bottom = paddings.calculateBottomPadding()
            )
            .fillMaxWidth()
            .run {
                // Without a leading action no hover tracking is attached, so the flag stays false.
                if (leadingAction == null) return@run this
                // Keyed on the state so hoverable receives the same lambdas across recompositions.
                val onEnter = remember(controlHover) { { controlHover.value = true } }
                val onExit = remember(controlHover) { { controlHover.value = false } }
                hoverable(onEnter, onExit)
            }
    ) {
        // Resolved with the current layout direction, so in right-to-left layouts start is the
        // right edge.
        val startPadding = paddings.calculateStartPadding(LocalLayoutDirection.current)
        val endPadding = paddings.calculateEndPadding(LocalLayoutDirection.current)
        // Top padding is left at zero because the Column already applies the field's top padding.
        if (label != null) {
            FieldLabel(
                paddings = with(paddings) {
                    PaddingValues(
                        start = startPadding,
                        end = endPadding,
                        bottom = ENTRY_VERTICAL_PADDING
                    )
                },
                content = label
            )
        }
        FieldControl(
            paddings = with(paddings) { PaddingValues(start = startPadding, end = endPadding) },
            leadingActionVisible = controlHover.value,
            leadingAction = leadingAction,
            trailingAction = trailingAction,
            verticalAlignment = controlVerticalAlignment,
            input = input
        )
        // The end padding is a fixed 8 units rather than the field's end padding, while the start
        // matches the input's.
        if (description != null) {
            FieldDescription(
                descriptionModifier.padding(
                    PaddingValues(
                        start = startPadding,
                        top = ENTRY_VERTICAL_PADDING,
                        end = 8.unit
                    )
                ),
                description = description
            )
        }
    }
}

@Composable
private fun FieldLabel(paddings: PaddingValues, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.padding(paddings), verticalAlignment = Alignment.Top) {
        content()
    }
}

@Composable
private fun FieldControl(
    paddings: PaddingValues,
    leadingActionVisible: Boolean,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    input: @Composable RowScope.() -> Unit
) {
    Row(verticalAlignment = verticalAlignment) {
        val ld = LocalLayoutDirection.current
        val startPadding = paddings.calculateStartPadding(ld)
        val endPadding = paddings.calculateEndPadding(ld)
        // The leading slot is exactly startPadding wide, and the input then drops its own start
        // padding. For example, with startPadding of 16, the input begins at 16 whether or not a
        // leading action is shown.
        if (leadingAction != null) {
            Row(
                Modifier.width(startPadding),
                Arrangement.Center,
                Alignment.Top
            ) {
                FastFadeInOut(leadingActionVisible) {
                    leadingAction()
                }
            }
        }
        // With a trailing action the input keeps only a 1.5 unit gap, and the trailing Row carries
        // the field's end padding instead.
        Row(
            modifier = Modifier.padding(
                start = if (leadingAction == null) startPadding else 0.unit,
                end = if (trailingAction == null) endPadding else 1.5.unit
            ),
            verticalAlignment = Alignment.Top
        ) {
            input()
        }
        if (trailingAction != null) {
            Row(
                Modifier.padding(end = endPadding),
            ) {
                trailingAction()
            }
        }
    }
}

@Composable
private fun FieldDescription(
    modifier: Modifier = Modifier,
    description: @Composable VerticalZebraScope.() -> Unit
) {
    // Description text defaults to the body2 style and the secondary text color.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2,
        LocalContentColor provides SECONDARY_TEXT_COLOR.current
    ) {
        VerticalZebra(ENTRY_VERTICAL_PADDING, modifier, content = description)
    }
}

/**
 * composed gives each modified element its own remembered state. The enabled value is captured
 * once, at first composition. When the id matches, the shared object's enabled is set to false,
 * but this element keeps its captured copy. For example, if enabled was true when the field first
 * composed, land(true) and highlight(true) remain applied even though later readers of the object
 * see false.
 */
fun Modifier.formField(id: FormFields) = composed {
    val highlightedFormField = LocalHighlightedFormField.current
    val highlightedFormFieldEnabledState = remember { mutableStateOf(highlightedFormField.enabled) }
    val modifier = if (highlightedFormField.id == id) {
        highlightedFormField.enabled = false
        land(highlightedFormFieldEnabledState.value)
            .highlight(highlightedFormFieldEnabledState.value)
    } else this
    modifier
}
