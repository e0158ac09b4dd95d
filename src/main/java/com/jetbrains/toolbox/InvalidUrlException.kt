/*
 * Exception whose message is also kept in the `error` property.
 */
package com.jetbrains.toolbox

class InvalidUrlException(val error: String) : Exception(error)
