/*
 * Acts as a click handler for rendered text: it finds the annotation at the clicked position in
 * the latest layout and opens its item as a URL.
 */
package compose.jewel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import com.jetbrains.toolbox.OSIntegrationManager

internal class SimpleHtmlViewLinkClick(
    private val layoutResult: MutableState<TextLayoutResult?>,
    private val text: AnnotatedString,
    private val linkHandler: OSIntegrationManager,
) : (Offset) -> Unit {

    override fun invoke(pos: Offset) {
        // With no layout yet, or no annotation at the position, the click does nothing.
        layoutResult.value?.let {
            text
                .getAnnotationAtOffset(it, pos)
                ?.let { res ->
                    linkHandler.openUrl(res.item)
                }
        }
    }
}
