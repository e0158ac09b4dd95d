/*
 * Maps an OAuth2 client to its base URL; a null client gives null.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client

private object AccountProviderImplAuthState1 : Function1<OAuth2Client?, String?> {
  override fun invoke(it: OAuth2Client?): String? {
    return it?.baseUrl
  }
}
