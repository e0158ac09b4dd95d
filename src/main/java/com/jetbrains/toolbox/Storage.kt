package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.Onboarding
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Storage(
    /**
     * The version of the last show compatibility issue dialog
     */
    val compatibilityIssuesVersion: String? = null,

    /**
     * Display tools that are available but not installed
     */
    val displayAvailableTools: Boolean = true,

    /**
     * Display manually installed tools
     */
    val displayManuallyInstalledTools: Boolean = true,

    /**
     * Display automatically installed tools
     */
    val displayAutomaticallyInstalledTools: Boolean = true,

    /**
     * Display online tools
     */
    private val displayOnlineTools: Boolean = true,

    /**
     * The date when the user started the application for the first time
     */
    val firstRunDate: String? = null,

    /**
     * When the main page is shown the tools or the projects tab could be selected first
     * */
    val selectedMainPageTab: Tab = Tab.Tools,

    /**
     * HashCodes for accepted agreements
     */
    val acceptedLicenseAgreementHashes: List<String> = emptyList(),

    /**
     * The last version that started properly
     */
    @SerialName("lastStartedVersion")
    val lastStartedBuildNumber: BuildNumber = Build.buildNumber,

    /**
     * The last version we showed what's new for
     */
    @SerialName("lastShownWhatsNewVersion")
    val lastShownWhatsNewBuildNumber: BuildNumber? = null,

    /**
     * Freshness information per application type
     */
    val toolFreshness: Map<ApplicationType, FreshnessPeriod> = emptyMap(),

    /**
     * Has Toolbox successfully connected to Datalore?
     */
    val dataloreConnected: Boolean = false,

    /**
    Timestamp of the time when there will be no more preview ribbon with link to updates feed preview
     */
    val skipUpdatePreviewFeedUntil: Long = 0L,

    /**
     * Whether the service name has been added to the account tokens.
     */
    private val addedServiceNameToAccountTokens: Boolean = false,

    /**
     * Onboarding state
     */
    val onboarding: Onboarding = Onboarding(),

    /**
     * Visibility of project lists by key
     */
    val displayProjectLists: Map<String, Boolean> = emptyMap(),

    /**
     * Display available services
     */
    val displayAvailableServices: Boolean = true,

    /**
     * The preferred keychain for storing secrets such as passwords.
     */
    val preferredKeychain: String? = null,

    /**
     * Epoch milliseconds of the last feed update; zero asks for an update at the next check.
     */
    val lastFeedUpdateTime: Long = 0L,

    /**
     * Epoch milliseconds before which feeds that refused authorization are not fetched again.
     */
    val nextUpdateAfter: Long = 0L,

    /**
     * Epoch milliseconds of the last clean-up of old builds; zero makes the next check run one.
     */
    val lastCleanupTime: Long = 0L,
) {
    /**
     * Returns the stored freshness period for the application type; if none is stored and a launch date is given,
     * an Unseen period starting from the launch date is returned.
     */
    fun getFreshnessPeriodFor(applicationType: ApplicationType, launchDate: LocalDate?): FreshnessPeriod? {
        // A stored period always wins, even when a launch date is given.
        var freshnessPeriod = toolFreshness[applicationType]
        // With no stored period and no launch date, the result is null.
        if (freshnessPeriod == null && launchDate != null) {
            // The period is built fresh on each call and is not written back into toolFreshness.
            // The start is the launch date shifted forward by Freshness.Unseen.days, not the
            // launch date itself, taken at UTC midnight. If Unseen.days were 7, a launch on the
            // 1st would give a start at 00:00 UTC on the 8th.
            freshnessPeriod = FreshnessPeriod(
                freshness = Freshness.Unseen,
                until = launchDate.plus(Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC)
            )
        }
        // Null only when neither a stored period nor a launch date exists.
        return freshnessPeriod
    }
}
