package compose.components

import androidx.compose.runtime.MutableState

// handles changes in value of service url text field
class UrlChangeHandler(
    private val errorMessageState: MutableState<String?>,
    private val urlState: MutableState<String>
) : (String) -> Unit {
    /**
     * Clearing the error on every edit hides stale messages while the user types.
     */
    override fun invoke(url: String) {
        errorMessageState.value = null
        urlState.value = url
    }
}
