/*
 * Exposes the current application model as an observable StateFlow, possibly null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.coroutines.flow.StateFlow

interface ApplicationManagerModelHolder {

    val model: StateFlow<ApplicationManagerModel?>

}
