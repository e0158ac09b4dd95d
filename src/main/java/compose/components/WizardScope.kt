/*
 * Navigation calls and a layout helper that wizard step content and button handlers run against.
 */
package compose.components

interface WizardScope {
    fun goBack()
    fun goForward()
    fun withVerticalRatio(ratio: Int): Float
}
