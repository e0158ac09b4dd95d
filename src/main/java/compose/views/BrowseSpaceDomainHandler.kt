/*
 * Callback that takes a domain string: it clears any project filter text, stores the domain in the
 * shared projects state, then switches the navigator to the Projects tab.
 */
package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.Tab

import compose.navigation.Navigator

class BrowseSpaceDomainHandler(
    private val navigator: Navigator,
    private val projectFilterDelegate: MutableState<TextFieldValue>,
    private val browseSpaceProjectsStateDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(spaceDomain: String) {
        // The filter is only reset when it holds text, so an already empty filter is not written
        // again.
        if (projectFilterDelegate.value.text.isNotEmpty()) {
            projectFilterDelegate.value = TextFieldValue("")
        }
        browseSpaceProjectsStateDelegate.value = spaceDomain

        navigator.changeTab(Tab.Projects)
    }
}
