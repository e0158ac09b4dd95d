/*
 * A plain coordinate pair with one shared zero instance.
 */
package com.jetbrains.toolbox

/**
 * A screen position in pixels; zero stands for "no known position".
 */
data class Point(val x: Int, val y: Int) {
    companion object {
        val zero = Point(0, 0)
    }
}
