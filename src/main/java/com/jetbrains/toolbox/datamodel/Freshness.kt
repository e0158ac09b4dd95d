/*
 * Freshness levels, each with a day span that shrinks from Unseen down to Installed.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.datetime.DatePeriod

enum class Freshness(val days: DatePeriod) {
    Unseen(DatePeriod(days = 120)),
    Revealed(DatePeriod(days = 30)),
    Explored(DatePeriod(days = 14)),
    Installed(DatePeriod(days = 0))
}
