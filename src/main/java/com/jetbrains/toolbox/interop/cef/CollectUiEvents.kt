/*
 * Turns UI events from the global state into snackbar prompts and acts on the user's answer. An
 * untrusted-certificate prompt can trust the certificate permanently and refresh the applications
 * list. A proxy-credentials prompt either disables the proxy or opens Settings on the proxy field.
 * An in-app notification is only displayed, and all other events are ignored.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxUi
import compose.SnackbarManagerImpl
import compose.components.form.FormFields
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.Screen

@Suppress("SUSPICIOUS_PACKAGE_PRIVATE_ACCESS")
suspend fun UIGlobalState.collectUiEvents(
    snackbarManagerImpl: SnackbarManagerImpl,
    certificateManagerImpl: CertificateManagerImpl,
    applicationManager: ApplicationManagerImpl,
    selfSettingsManager: SettingsManagerImpl,
    ui: ToolboxUi
) {
    events.collectLatest {
        when (it) {
            is UIEvent.UntrustedCertificatePrompt -> {
                // Launched on the UIGlobalState receiver rather than the collector, so a pending
                // prompt is not cancelled when collectLatest receives the next event.
                this.launch {
                    val snackbarInfo =
                        snackbarManagerImpl.untrustedCertificate(it.ctr)
                    val acceptedPermanently = snackbarManagerImpl.showSnackbar(snackbarInfo)
                    // Only Accept (PrimaryAction) trusts the certificate; Reject and NoAction
                    // leave it untrusted.
                    if (acceptedPermanently == SnackbarResult.PrimaryAction) {
                        certificateManagerImpl.acceptCertificate(
                            it.ctr.id,
                            permanently = true
                        )
                        // The list refresh is scheduled only after the certificate is accepted,
                        // and it is tagged as a user request.
                        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                    }
                }
            }

            is UIEvent.ProxyCredentialsRequired -> {
                this.launch {
                    val snackbarInfo = snackbarManagerImpl.editProxySettings(it.proxyUrl)
                    val result = snackbarManagerImpl.showSnackbar(snackbarInfo)
                    if (result == SnackbarResult.PrimaryAction) {
                        // update applies the change to the current settings value. Every other
                        // setting and proxy field is copied unchanged, and only enabled is set to
                        // false.
                        selfSettingsManager.settings.update { currentSettings ->
                            currentSettings.copy(
                                proxy = currentSettings.proxy.copy(
                                    enabled = false
                                )
                            )
                        }
                    } else if (result == SnackbarResult.SecondaryAction) {
                        // The secondary action opens Settings with the proxy form field
                        // highlighted. NoAction or any other result leaves the settings untouched.
                        ui.navigator.navigate(
                            Screen.Settings(
                                initialHighlightedField = FormFields.Proxy
                            )
                        )
                    }
                }
            }

            is UIEvent.InAppNotification -> {
                this.launch {
                    val snackbarInfo = snackbarManagerImpl.inAppNotification(it.message)
                    // The snackbar result is not used here, because this notification leads to no
                    // further action.
                    snackbarManagerImpl.showSnackbar(snackbarInfo)
                }
            }

            else -> Unit
        }
    }
}
