package compose.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.demo.LocalI18n

import compose.components.decorations.hoverable
import compose.jewel.cursor

import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink

import unnamed.LINK_HOVER_COLOR

/**
 * Basic rich text component.
 * Similar to [Text] composition function in terms of styles, but also supports special tags to change formatting.
 *
 * @param text The [Text]'s text with special tags.
 * @param modifier The modifier to apply to the layout.
 * @param onLinkClick `(String) -> Unit` callback for clicking the hyperlinks.
 * @param inlineIcons Few icons useful for inline content. External link icon is always appended.
 */
@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    onLinkClick: ((linkMarkdown: String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (Modifier) -> Unit> = emptyMap(),
) {
    // Parsing indexes the first character, so empty text must return before the loop.
    if (text.isEmpty()) return Text("")

    // Set tag "hovered" modifier state.
    val hoveredTagId = remember { mutableStateOf("") }
    val cursor = remember { mutableStateOf(PointerIcon.Default) }
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Parse text with tags into raw text with tags ranges.
    var tagStorage = text
    var layerId = 0
    val tags = mutableListOf<Tag>()
    do {
        // Each pass consumes one tag or one run of plain text, so ids "tag_0", "tag_1", ... follow
        // source order and are unique within one call.
        tagStorage = tagStorage.extractNextTag(layerId = layerId++.getTagId(), tagStorage = tags)
    } while (tagStorage.isNotEmpty())

    // Create annotated text with text tags.
    val annotatedText = buildAnnotatedString {
        // Tags are appended in parse order, so the annotated text keeps the source order with the
        // tag markers removed.
        tags.forEach { tag ->
            append(tag.toAnnotatedString(tag.id == hoveredTagId.value))
        }
    }

    val fontSize = LocalTextStyle.current.fontSize.value
    val internalIconModifier = Modifier
        .offset(y = 0.5.dp)
        .size(fontSize.dp)
    val externalIconModifier = internalIconModifier
        .offset(x = -1.dp, y = 0.5.dp)

    // Define icons that could be rendered with the text.
    val inlineContent = remember {
        // Built once per composition through remember, so changes to inlineIcons or the font size
        // after the first composition are not picked up.
        mutableStateMapOf(
            *inlineIcons.map { (id, icon) -> id to IconContent(fontSize) { icon(internalIconModifier) } }.toTypedArray(),
            "external-link" to IconContent(fontSize) { ExternalLinkIcon(MaterialTheme.colors.secondary, externalIconModifier) },
            "external-link-hovered" to IconContent(fontSize) { ExternalLinkIcon(LINK_HOVER_COLOR.current, externalIconModifier) }
        )
    }

    // Add modifier to manage link clicks.
    val cursorModifier = Modifier.cursor(cursor.value).then(modifier)
    val clickModifier = onLinkClick?.let { onClick ->
        val gesturesProcessor: suspend PointerInputScope.() -> Unit = remember(layout, annotatedText, onClick) {
            //region Text tap gesture processing.
            {
                // The URL passed on is the one in the link's "url" annotation, not its visible text.
                detectTapGestures(onTap = TaggedTextLinkClick(layout, annotatedText, onClick))
            }
            //endregion
        }
        // Keyed on text, so the tap detector restarts when the source string changes.
        cursorModifier.pointerInput(text, gesturesProcessor)
    } ?: cursorModifier

    // Hover modifier tracking the hovered tag and the cursor shape.
    val onExit = remember(hoveredTagId) {
        { ->
            hoveredTagId.value = ""
        }
    }
    val onHover = remember(layout, annotatedText, hoveredTagId, cursor) {
        { coord: Offset ->
            hoveredTagId.value = layout.value?.getAnnotationAtOffset(coord, annotatedText, "tagId")?.item ?: ""
            // The hand cursor is shown only over Url tags. Other tags keep the default pointer.
            cursor.value = layout.value?.getAnnotationAtOffset(coord, annotatedText, "tagName")?.item
                ?.takeIf { it == TagName.Url.rawName }
                ?.let { PointerIcon.Hand }
                ?: PointerIcon.Default
        }
    }
    val resultModifier = clickModifier.hoverable(onExit = onExit, onMove = onHover)

    // The layout is captured here because hit testing maps pointer positions to character offsets
    // through it. Until the first layout, taps and hovers find nothing.
    Text(
        modifier = resultModifier,
        text = annotatedText,
        inlineContent = inlineContent,
        onTextLayout = { result -> layout.value = result }
    )
}

@Composable
private fun ExternalLinkIcon(color: Color, modifier: Modifier = Modifier) {
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha,
    ) {
        Icon(imageVector = JewelIcon.ExternalLink, contentDescription = LocalI18n.current.tr("Opens in browser"), modifier = modifier)
    }
}

@Suppress("FunctionName")
private fun IconContent(size: Float, icon: @Composable () -> Unit) = InlineTextContent(
    placeholder = Placeholder(size.sp, size.sp, PlaceholderVerticalAlign.TextCenter),
    children = { icon() }
)

/** Generates a unique tag id. */
private fun Int.getTagId(): String = "tag_$this"

/**
 * Extracts the next tag from the input string.
 * The receiver is the [String] that contains tags.
 * @param layerId Id for the extracted tag.
 * @param tagStorage [MutableList] input and output parameter, which will contain tags.
 * @return The rest of the string after the extracted tag.
 */
private fun String.extractNextTag(layerId: String, tagStorage: MutableList<Tag>): String {
    // Precondition: the receiver is non-empty. The loop only calls this while text remains, and
    // the first call is guarded by the empty check at the top.
    return if (this[0] == '[') {
        val rawTagName = substringAfter("[").substringBefore("]")
        // Content runs to the first closing tag with the same name, so a nested tag of the same
        // name ends the outer tag early.
        val tagContent = substringAfter("[$rawTagName]").substringBefore("[/$rawTagName]")
        tagStorage.add(Tag.fromRawName(rawTagName, layerId, tagContent))
        // Skips the whole tag: "[" + name + "]" is name+2 chars, "[/" + name + "]" is name+3, so
        // 2*name+5 plus the content. For "[b]hi[/b]" that is 2*1+5+2 = 9, the full length.
        // An unclosed tag ends the text instead of cutting past its end.
        substring((rawTagName.length * 2 + 5 + tagContent.length).coerceAtMost(length))
    } else {
        // Plain text runs up to the next '[' or to the end. When the string starts with a non-tag
        // '[', this branch is not taken, so any '[' stays a tag opener.
        val textTag = TextTag(id = layerId, content = substringBefore('['))
        tagStorage.add(textTag)
        substring(startIndex = textTag.content.length)
    }
}

internal fun TextLayoutResult.getAnnotationAtOffset(
    coord: Offset,
    annotatedText: AnnotatedString,
    annotationTag: String,
): AnnotatedString.Range<String>? {
    val offset = getOffsetForPosition(coord)
    // A zero-width range at the offset returns the annotations that cover that character.
    return annotatedText.getStringAnnotations(offset, offset).firstOrNull { it.tag == annotationTag }
}
