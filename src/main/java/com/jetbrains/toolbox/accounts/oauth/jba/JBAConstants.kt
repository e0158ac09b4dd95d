/*
 * Holds the fixed JetBrains Account hosts, config URL and client id that apply when no internal
 * setting overrides them.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

object JBAConstants {
  const val ACCOUNT_HOST = "https://oauth.account.jetbrains.com"
  const val MANUAL_REDIRECT_URI = "https://account.jetbrains.com/oauth2/ide/callback"
  const val JBA_CONFIG_URL = "https://www.jetbrains.com/config/JetBrainsAccount.xml"
  const val OAUTH2_CLIENT_ID = "YOUR_OAUTH2_CLIENT_ID"

  inline val REDIRECT_URI: String
    get() = sequenceOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString("")
}
