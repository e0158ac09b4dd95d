/*
 * An Exception subclass that carries only a message and adds no fields or behavior.
 */
package com.jetbrains.toolbox.accounts

class AuthorizationRejectionException(message: String) : Exception(message)
