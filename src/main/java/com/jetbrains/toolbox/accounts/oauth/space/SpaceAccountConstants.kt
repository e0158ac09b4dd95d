package com.jetbrains.toolbox.accounts.oauth.space

/**
 * Empty object holding no constants, so it defines no values for Space accounts.
 */
object SpaceAccountConstants {
}
