package compose.components

// from: WizardNavigator
internal object NavigatorForwardClick : (WizardScope) -> Unit by WizardScope::goForward
