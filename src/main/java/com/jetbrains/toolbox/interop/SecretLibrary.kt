/*
 * Plain integer constants; SECRET_SCHEMA_DONT_MATCH_NAME is one bit, 1 shl 1, equal to 2.
 */
package com.jetbrains.toolbox.interop

const val SECRET_SCHEMA_DONT_MATCH_NAME = 1 shl 1
const val SECRET_SCHEMA_ATTRIBUTE_STRING = 0
const val DBUS_ERROR_SERVICE_UNKNOWN = 2
const val SECRET_ERROR_IS_LOCKED = 2
