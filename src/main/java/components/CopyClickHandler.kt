package components

/**
 * Handles click events, copying the text
 */
internal class CopyClickHandler(
    private val scope: CopyToClipboardScope,
    private val textProvider: () -> String
) : () -> Unit {
    /**
     * Reads the text at click time, so the latest value is copied rather than one captured at
     * construction.
     */
    override fun invoke() {
        val text = textProvider()
        scope.copy(text)
    }
}
