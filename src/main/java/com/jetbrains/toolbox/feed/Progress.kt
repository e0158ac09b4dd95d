package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Progress description of an install step; nothing in the program reads its content.
 */
@Serializable
class Progress
