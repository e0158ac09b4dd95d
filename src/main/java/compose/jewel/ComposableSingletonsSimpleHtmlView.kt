/*
 * Holds two cached composable lambdas that both render ExternalIconContent with no changed flags.
 */
package compose.jewel

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SimpleHtmlViewKt` {
    /**
     * The body is skipped with skipToGroupEnd only when the changed flags masked with 0xb equal 2
     * and the composer is skipping. In every other case the icon is composed again.
     */
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(-1924609192, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) != 2 || !composer.skipping) {
            ExternalIconContent(composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    } as (Composer, Int) -> Unit

    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(364867225, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) != 2 || !composer.skipping) {
            ExternalIconContent(composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    } as (Composer, Int) -> Unit
}
