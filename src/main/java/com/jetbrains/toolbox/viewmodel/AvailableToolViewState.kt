/*
 * Holds the catalog data for one installable tool and scores how well a search filter matches it.
 * rankByMatch adds one power of two for each field the filter matches, so a larger result means a
 * stronger match.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.valueMatches
import kotlin.math.pow

data class AvailableToolViewState(
    val toolId: ApplicationType,
    val name: String,
    val description: String,
    val vendor: String?,
    val icon: DataUrl?,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val isFresh:Boolean,
    private val languages: List<SupportedLanguage>,
    val bestDistribution:DistributionId
) : Rankable {

    /**
     * With ranks r, each match adds 2^r, so a rank 3 match (8) outweighs matches of ranks 0, 1 and
     * 2 together (7).
     */
    override fun rankByMatch(filter: String): Int {
        // An empty filter returns the Default rank's value instead of 0, so no tool drops out of
        // an unfiltered list.
        if (filter.isEmpty()){
            return 2f.pow(AvailableToolMatchRanks.Default.rank).toInt()
        }
        var rank = 0f
        // The one-letter filters R and C, in either case, get a bonus only for the tool ids listed
        // here.
        if ((filter.equals("R", ignoreCase = true) && toolId.value == "DataSpell") ||
            (filter.equals("C", ignoreCase = true) && (toolId.value == "CLion" || toolId.value == "AppCode"))
        ) {
            rank += 2f.pow(AvailableToolMatchRanks.OneLetterLanguage.rank)
        }
        if (valueMatches(name, filter)) {
            rank += 2f.pow(AvailableToolMatchRanks.Name.rank)
        }
        if (valueMatches(description, filter)) {
            rank += 2f.pow(AvailableToolMatchRanks.Description.rank)
        }
        // The language names are joined with ", " into one string and matched once, so several
        // matching languages still add the bonus only once.
        if (valueMatches(languages.joinToString { it.name }, filter)) {
            rank += 2f.pow(AvailableToolMatchRanks.Language.rank)
        }
        // When nothing matches, the result is 0.
        return rank.toInt()
    }
}
