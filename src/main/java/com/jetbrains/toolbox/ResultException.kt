package com.jetbrains.toolbox

/**
 * The error that errorResult throws: a message for the user, with the underlying error as its cause.
 */
class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)
