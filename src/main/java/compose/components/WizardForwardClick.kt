package compose.components

// from: Wizard
internal object WizardForwardClick : (WizardScope) -> Unit by WizardScope::goForward
