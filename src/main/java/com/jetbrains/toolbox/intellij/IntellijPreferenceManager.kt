/*
 * Writes or removes the account uid and the id token as a pair of encoded Java preferences. Both
 * methods touch the same two keys in the same order, user id first.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.JavaPreferences

class IntellijPreferenceManager {

  fun setIntelliJUserId(accountUid: String, idToken: String) {
    JavaPreferences.writeEncodedJavaPreference(JavaPreferences.userIdKeyName, accountUid)
    JavaPreferences.writeEncodedJavaPreference(JavaPreferences.idTokenKeyName, idToken)
  }

  fun removeIntelliJUserId() {
    JavaPreferences.removeEncodedJavaPreference(JavaPreferences.userIdKeyName)
    JavaPreferences.removeEncodedJavaPreference(JavaPreferences.idTokenKeyName)
  }

}
