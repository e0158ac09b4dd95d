package com.jetbrains.toolbox.viewmodel

/**
 * rankedByMatch keeps only items ranked above zero and puts the highest first.
 */
interface Rankable {
    fun rankByMatch(filter: String): Int
}
