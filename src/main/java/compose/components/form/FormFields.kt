/*
 * Defines a fixed set of form field identifiers, each paired with a display label.
 */
package compose.components.form

enum class FormFields(val readableName: String) {
    Account("Account"),
    None("None"),
    Proxy("Proxy"),
    /**
     * This is the only entry whose label differs from its constant name.
     */
    ShellScripts("Shell scripts"),
}
