package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import jewel.getUnit
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Holds composables and helpers that turn jsoup nodes into Compose UI, plus the padding ratio
 * table they share.
 */
internal class Elements {
    companion object {
        /**
         * Each ratio is multiplied by the font size to give the top padding in dp. For example, a
         * 16 font size with the "p" ratio 0.25 gives 4.dp.
         */
        val paddingRatios = mapOf(
            "h1" to 0.67f,
            "h2" to 0.83f,
            "h3" to 1f,
            "h4" to 1.33f,
            "h5" to 1.67f,
            "h6" to 2.33f,
            "p" to 0.25f
        )

        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            // Headers use onBackground in a light theme and white otherwise, and every text inside
            // the header inherits that color.
            CompositionLocalProvider(LocalContentColor provides if (MaterialTheme.colors.isLight) MaterialTheme.colors.onBackground else Color.White) {
                ElementsHeaderLambda(style, level, nodes)
            }
        }

        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) {
            // getValue throws for a missing key; "p" is in the table, so this lookup succeeds.
            val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))
            Content(nodes, style, Modifier.padding(padding))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row {
                // The bullet is wrapped in a TextNode so it goes through Content with the same
                // style as the item text.
                Content(listOf(TextNode(computeListBullet(nodes.firstOrNull()))), style, Modifier.padding(end = 1.getUnit()))

                Column {
                    Container(nodes)
                }
            }
        }

        /**
         * Returns an empty string when the node is null or has no enclosing ol/ul. In an ol, the
         * number is the 1-based position of the node's parent among the list's li children, so a
         * node inside the third li gets "3.". If that parent is not one of those children, indexOf
         * gives -1 and the result is "0.". In a ul, one bullet character is used when the list
         * sits inside an li and another otherwise.
         */
        private fun computeListBullet(node: Node?): String {
            var bullet = ""
            node?.parentList()?.let { list ->
                bullet = if (list.tagName() == "ol") {
                    val index = list.children().filter { it.tagName() == "li" }.indexOf(node.parent())
                    "${index + 1}."
                } else {
                    if (list.parent()?.tagName() == "li")
                        "\u25e6"
                    else "\u2022"
                }
            }
            return bullet
        }

        /**
         * Starts from the receiver itself, not its parent, and returns the nearest ol or ul at or
         * above it.
         */
        private fun Node?.parentList(): Element? {
            var node: Node? = this

            while (node != null) {
                if (node is Element && (node.tagName() == "ol" || node.tagName() == "ul")) {
                    return node
                }

                node = node.parent()
            }

            return null
        }

        @Composable
        fun Img(node: Node) {
            val resourceLoader = LocalExternalResourceLoader.current

            val src = node.attr("src")
            // The empty array is remembered across recompositions and acts as the "not loaded yet"
            // marker checked below.
            val data = remember { mutableStateOf(ByteArray(0)) }
            val coroutineScope = rememberCoroutineScope()

            // Keyed on src, so a new src cancels the running load and starts another.
            LaunchedEffect(src) {
                loadImage(coroutineScope, data, resourceLoader, src)
            }

            // Before loading finishes, data is an empty array, so this decodes zero bytes on the
            // first composition.
            // Nothing to draw until the image has loaded (Skia cannot decode empty data).
            if (data.value.isEmpty()) return
            // Keyed on the byte array, so decoding reruns only when new data arrives.
            val image = remember(data.value) { org.jetbrains.skia.Image.makeFromEncoded(data.value) }

            if (src.endsWith(".gif")) {
                val width = node.attr("width").toIntOrNull()
                val height = node.attr("height").toIntOrNull()
                // Example: for a 200x100 image with only height="50", the ratio is 2 and the width
                // is 100. The height is then 50, and both scales are 0.5. With width="800", the
                // width is capped at 392, the height becomes 196, and the scales are 0.49.
                val ratio = image.width.toFloat() / image.height

                val scaledWidth = width ?: height?.let { (it * ratio).toInt() } ?: image.width
                val limitizedWidth = scaledWidth.coerceAtMost(392)

                val scaledHeight = (limitizedWidth / ratio)

                val xScale = limitizedWidth.toFloat() / image.width
                val yScale = scaledHeight / image.height

                val codec = remember(data.value) { Codec.makeFromData(Data.makeFromBytes(data.value)) }

                GifAnimation(codec, xScale, yScale)
            } else {
                // Non-GIF images are drawn at their intrinsic size, with the alt attribute as the
                // content description.
                Image(image.toComposeImageBitmap(), contentDescription = node.attr("alt"))
            }
        }

        /**
         * The font size value is used directly as a dp count. Bottom padding is always zero.
         */
        fun verticalPaddings(
            fontSize: Float,
            fontSizeRatio: Float,
        ): PaddingValues {
            val paddingTop = (fontSize * fontSizeRatio).dp
            val paddingBottom = 0.dp

            return PaddingValues(top = paddingTop, bottom = paddingBottom)
        }
    }
}
