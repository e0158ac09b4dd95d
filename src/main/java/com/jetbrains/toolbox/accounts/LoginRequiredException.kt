package com.jetbrains.toolbox.accounts

/**
 * The account has to be logged in again: its token is missing, rejected or expired.
 */
class LoginRequiredException(message: String, cause: Throwable? = null) : Exception(message, cause)
