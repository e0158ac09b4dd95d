/*
 * Boolean flag for composables that reads false unless a provider sets it.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.staticCompositionLocalOf

val LocalTestingEnvironment = staticCompositionLocalOf<Boolean> { false }
