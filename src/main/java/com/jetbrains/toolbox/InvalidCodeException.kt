/*
 * Exception that carries only a message, used for a rejected code.
 */
package com.jetbrains.toolbox

class InvalidCodeException(message: String) : Exception(message)
