/*
 * Exposes cached data as a MutableStateFlow, so holders can both observe and replace the value.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.MutableStateFlow

interface CacheManager<T> {
    val cache : MutableStateFlow<T>
}
