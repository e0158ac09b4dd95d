/*
 * Holds the self settings in an observable, mutable state flow, along with the proxy password,
 * inside a coroutine scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

interface SettingsManager : CoroutineScope {
    var proxyPassword: String

    val settings: MutableStateFlow<SelfSettings>
}
