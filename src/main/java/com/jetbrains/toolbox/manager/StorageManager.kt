package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/**
 * Storage is held in a MutableStateFlow so changes are published to collectors and written
 * atomically through update.
 */
interface StorageManager {
    val storage: MutableStateFlow<Storage>

    fun setDisplayAvailableServices(display: Boolean) {
        storage.update { it.copy(displayAvailableServices = display) }
    }

    /**
     * Mark a tool as 'fresh', setting the freshness period to the target freshness
     * if the current freshness period can be upgraded to it
     * @param applicationType the application type of the tool to mark as used
     * @param launchDate the launch date of the tool
     * @param targetFreshness the target freshness to be updated to
     */
    fun setToolFreshness(applicationType: ApplicationType, launchDate: LocalDate?, targetFreshness: Freshness) {
        // A null period means no freshness applies for this tool and launch date, so nothing is
        // written.
        val freshnessPeriod = storage.value.getFreshnessPeriodFor(applicationType, launchDate)
        if (freshnessPeriod != null) {
            // Only upgrades are stored; a target that is not an upgrade leaves the current period
            // as it is.
            if (freshnessPeriod.canBeUpgradedTo(targetFreshness)) {
                // update may run its lambda more than once under contention, so the expiration is
                // computed inside it from today's date rather than captured outside.
                storage.update { prev ->
                    val dateOfExpiration = Clock.System.todayIn(TimeZone.UTC).plus(targetFreshness.days)
                    // Copies the map because prev is shared state; changing it in place would skip
                    // the copy that StateFlow needs to emit a new value.
                    val toolFreshness = prev.toolFreshness.toMutableMap()
                    toolFreshness[applicationType] = FreshnessPeriod(
                        targetFreshness,
                        dateOfExpiration.atStartOfDayIn(TimeZone.UTC)
                    )
                    prev.copy(toolFreshness = toolFreshness)
                }
            }
        }
    }
}
