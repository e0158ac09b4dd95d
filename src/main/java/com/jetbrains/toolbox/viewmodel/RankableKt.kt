@file:JvmName("RankableKt")

package com.jetbrains.toolbox.viewmodel

/**
 * Keeps only the items with a positive rank for [filter], best matches first.
 */
fun <T : Rankable> Iterable<T>.rankedByMatch(filter: String): List<T> {
    // Each rank is computed once per item, and the stable sort keeps input order among equal
    // ranks. Empty input yields an empty list.
    return this
        .map { it to it.rankByMatch(filter) }
        .filter { (_, rank) -> rank > 0 }
        .sortedByDescending { (_, rank) -> rank }
        .map { (el, _) -> el }
}
