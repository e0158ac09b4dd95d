package components

/**
 * Handles copying data to the clipboard
 */
interface CopyToClipboardScope {
    /**
     * Called with the text exactly as the provider returned it, including an empty string.
     */
    fun copy(text: String)
}
