/*
 * Handles the selection of a space domain. It clears any project filter text, records the chosen
 * domain as the browse state, and then switches to the Projects tab.
 */
package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.Tab
import compose.navigation.Navigator
import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class SpaceDomainSelected(
    private val navigator: Navigator,
    private var projectFilterDelegate: MutableState<TextFieldValue>,
    private var browseSpaceProjectsStateDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(spaceDomain: String) {
        with(spaceDomain) {
            // Skips the write when the filter text is already empty, and clearing it before the
            // tab change keeps old filter text out of the Projects view.
            if (projectFilterDelegate.value.text.isNotEmpty()) projectFilterDelegate.value = TextFieldValue()
            browseSpaceProjectsStateDelegate.value = spaceDomain
            navigator.changeTab(Tab.Projects)
        }
    }
}
