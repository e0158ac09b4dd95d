/*
 * Holds reusable composable lambdas for onboarding: two wizard-step bodies that show WelcomeStep
 * and Configure, and a small figure drawn from rounded boxes. lambda_4 places a square and a
 * VerticalZebra whose content is lambda_3. All sizes come from getUnit.
 */
package compose.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.components.WizardScope
import compose.components.layout.HorizontalZebraScope
import compose.components.layout.VerticalZebraScope
import compose.components.layout.VerticalZebra
import jewel.getUnit

object `ComposableSingletons$OnboardingKt` {
    /**
     * Runs as WizardScope content and only delegates to WelcomeStep.
     */
    internal val lambda_1: @Composable WizardScope.() -> Unit = {
        WelcomeStep()
    }
    internal val lambda_2: @Composable WizardScope.() -> Unit = {
        Configure()
    }
    /**
     * Draws two bars of equal 0.5-unit height with widths 4 and 7.5 units; the first uses the
     * primary color and the second the secondary text color.
     */
    internal val lambda_3: @Composable VerticalZebraScope.() -> Unit = {
        Box(
            Modifier
                .background(
                    MaterialTheme.colors.primary,
                    RoundedCornerShape(1.dp)
                )
                .size(
                    getUnit(4),
                    getUnit(0.5)
                )
        )
        Box(
            Modifier
                .background(
                    ThemeItemSecondaryTextColor.current,
                    RoundedCornerShape(1.dp)
                )
                .size(
                    getUnit(7.5),
                    getUnit(0.5)
                )
        )
    }
    /**
     * Draws a 2-unit square with 1-unit corner radius before the nested VerticalZebra.
     */
    internal val lambda_4: @Composable HorizontalZebraScope.() -> Unit = {
        Box(
            Modifier
                .background(
                    MaterialTheme.colors.primary,
                    RoundedCornerShape(getUnit(1))
                )
                .size(
                    getUnit(2)
                )
        )
        VerticalZebra(getUnit(0.5)) {
            // lambda_3 needs a VerticalZebraScope receiver, so it can only be called inside this
            // content block.
            lambda_3()
        }
    }
}
