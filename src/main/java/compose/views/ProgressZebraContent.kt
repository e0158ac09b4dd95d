/*
 * Emits eleven ProgressIndicator calls into a HorizontalZebraScope: ten with fixed fractions, then
 * one with no argument.
 */
package compose.views

import androidx.compose.runtime.Composable
import compose.components.layout.HorizontalZebraScope
import jewel.ProgressIndicator

/**
 * ProgressIndicator in 10 states from 10% to 100% and an indeterminate one
 */
internal object ProgressZebraContent : @Composable (HorizontalZebraScope) -> Unit {
    @Composable
    override fun invoke(receiver: HorizontalZebraScope): Unit = with(receiver) {
        // Dividing by 10f gives float fractions, so 1 maps to 0.1 and 10 maps to 1.0; integer
        // division would give 0 for every value below 10.
        for (progress in 1..10) {
            ProgressIndicator(progress / 10f)
        }
        ProgressIndicator()
    }
}
