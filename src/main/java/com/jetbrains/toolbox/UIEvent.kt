/*
 * A closed set of UI events: text notifications, proxy-credential and certificate-trust prompts,
 * and bare commands for the window and tab switching.
 */
package com.jetbrains.toolbox

sealed interface UIEvent {
  class Notification(val message: String) : UIEvent

  class InAppNotification(val message: String) : UIEvent

  class ProxyCredentialsRequired(
    val proxyUrl: String,
  ) : UIEvent

  class UntrustedCertificatePrompt(val ctr: CertificateTrustRequest) : UIEvent

  object ShowWindow : UIEvent

  object HideWindow : UIEvent

  object HideAndDisposeWindow : UIEvent

  object SwitchToServicesTab : UIEvent
}
