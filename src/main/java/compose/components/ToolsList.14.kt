/*
 * Helpers for a tools list: text matching of installed entries, weighted match scoring of
 * available entries, release-date and version text, vendor labels and selection movement.
 * rankedByMatch pairs each remote entry with a score that sums powers of two, one per matching
 * criterion. The private read and write wrappers only get or set the value of a Compose state.
 * moveSelectionTo uses them to update the selected index and key together inside a launched
 * coroutine, guarded by a mutex.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.AvailableToolMatchRanks
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.Vendor
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import org.tinylog.kotlin.Logger

/**
 * Null and an empty string both give the default, while a whitespace-only string is returned
 * unchanged.
 */
fun String?.ifNullOrEmpty(default: String): String {
    return if (this == null || this.isEmpty()) default else this
}

/**
 * An installed entry matches when the filter hits its display name, its version or its build
 * number text. The display name is the custom name when that is set and non-empty, otherwise the
 * feed name.
 */
internal fun ApplicationManagerModelLocalEntryModel.matches(filter: String): Boolean {
    return valueMatches((settings?.customName).ifNullOrEmpty(feedItem.name), filter) ||
            valueMatches(feedItem.version, filter) ||
            valueMatches(feedItem.build.value, filter)
}

// Each matching criterion adds a power-of-two weight given by its rank.
internal fun ApplicationManagerModelRemoteEntryModel.rankedByMatch(filter: String): Pair<ApplicationManagerModelRemoteEntryModel, Int> {
    // With an empty filter every entry gets the same score, 2 raised to the Default rank, so all
    // entries tie.
    if (filter.isEmpty()) return this to 2.toDouble().pow(AvailableToolMatchRanks.Default.rank.toDouble()).toInt()

    // The score is summed as a Float and truncated by toInt at the end. For example, if Name had
    // rank 3 and Description rank 1 and both matched, the result would be 8 + 2 = 10.
    var rank = 0.0f
    // Because && binds tighter than ||, this reads as (R and DataSpell) or (C and CLion or
    // AppCode). Case is ignored only when comparing the filter letter.
    if (filter.equals("R", true) && feedItem.applicationType.value == "DataSpell" ||
        filter.equals("C", true) && (feedItem.applicationType.value == "CLion" || feedItem.applicationType.value == "AppCode")
        ) {
        rank += 2.toDouble().pow(AvailableToolMatchRanks.OneLetterLanguage.rank.toDouble()).toFloat()
    }
    if (valueMatches(feedItem.name, filter)) {
        rank += 2.toDouble().pow(AvailableToolMatchRanks.Name.rank.toDouble()).toFloat()
    }
    if (valueMatches(feedItem.description, filter)) {
        rank += 2.toDouble().pow(AvailableToolMatchRanks.Description.rank.toDouble()).toFloat()
    }
    val supportedLanguages = feedItem.supportedLanguages
    // A null supportedLanguages adds nothing to the score.
    if (supportedLanguages != null && valueMatches(supportedLanguages, filter)) {
        rank += 2.toDouble().pow(AvailableToolMatchRanks.Language.rank.toDouble()).toFloat()
    }
    return this to rank.toInt()
}

/**
 * A time of exactly 00:00 is shown as a date only. Any other time appends hours and minutes, for
 * example 9:05, because H prints no leading zero.
 */
internal fun formatReleasedDate(datetime: LocalDateTime, locale: Locale): String {
    return try {
        val dateTime = datetime.toJavaLocalDateTime()
        val formatter = if (
            dateTime.get(ChronoField.HOUR_OF_DAY) == 0 &&
            dateTime.get(ChronoField.MINUTE_OF_HOUR) == 0
            ) {
            DateTimeFormatter.ofPattern("dd MMM yyyy")
        } else {
            DateTimeFormatter.ofPattern("dd MMM yyyy H:mm")
        }
        // The locale decides the month abbreviation and the digits used.
        formatter.withLocale(locale).localizedBy(locale).format(dateTime)
    } catch (t: Throwable) {
        Logger.error(t)
        ""
    }
}

internal fun getToolVersion(feedItem: RemoteFeedItem, withBuild: Boolean): String =
    getToolVersion(feedItem.version, if (withBuild) feedItem.build else null)

internal fun getToolVersion(feedItem: ApplicationManagerModelRemoteFeedItem, withBuild: Boolean): String =
    getToolVersion(feedItem.version, if (withBuild) feedItem.build else null)

/**
 * A non-null build is appended in parentheses through its string form, so version X with build Y
 * gives "X (Y)".
 */
internal fun getToolVersion(version: String, build: BuildNumber?): String = when {
    build != null -> "$version ($build)"
    else -> version
}

@Composable
internal fun translateVendor(vendor: Vendor?): String? = translateVendor(vendor?.name)

/**
 * A null vendor stays null rather than producing a label. Otherwise the "by {{vendor}}" template
 * is translated through LocalI18n.current, so this must run inside a composition.
 */
@Composable
internal fun translateVendor(vendor: String?): String? = when (vendor) {
    null -> null
    else -> LocalI18n.current.tr("by {{vendor}}", "vendor" to vendor)
}

private fun readInformationalOnboardingFulfilled(state: State<Boolean>) = state.value
private fun readFirstInstalledEntryModel(state: MutableState<ApplicationManagerModelLocalEntryModel?>) = state.value
private fun writeFirstInstalledEntryModel(state: MutableState<ApplicationManagerModelLocalEntryModel?>, value: ApplicationManagerModelLocalEntryModel?) { state.value = value }
private fun readSize(state: MutableState<IntSize>) = state.value
private fun writeSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }
private fun readSelectedIndex(state: MutableState<Int>) = state.value
private fun writeSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelectedKey(state: MutableState<ApplicationIdAndChannel?>) = state.value
private fun writeSelectedKey(state: MutableState<ApplicationIdAndChannel?>, value: ApplicationIdAndChannel?) { state.value = value }
private fun readOpeningState(state: MutableState<Boolean>) = state.value
private fun writeOpeningState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStorage(state: State<Storage>) = state.value
private fun readEnterpriseConfig(state: State<TbeMachineConfig?>) = state.value
private fun readEnforcedManualToolsVisibility(state: MutableState<Boolean?>) = state.value
private fun writeEnforcedManualToolsVisibility(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun readEnforcedAutoToolsVisibility(state: MutableState<Boolean?>) = state.value
private fun writeEnforcedAutoToolsVisibility(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun readEnforcedAvailableToolsVisibility(state: MutableState<Boolean?>) = state.value
private fun writeEnforcedAvailableToolsVisibility(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

// Moves the selection by delta, clamped to -1 (nothing selected) up to the last item, and syncs the selected key.
internal fun moveSelectionTo(
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndex: MutableState<Int>,
    selectedKey: MutableState<ApplicationIdAndChannel?>,
    items: List<ToolItem>,
    delta: Int,
) {
    // The update runs later in the given scope, so this function returns before the state has
    // changed.
    scope.launch {
        // The lock makes overlapping moves run one after another, so each one reads the index
        // written by the one before it.
        selectionMutex.withLock {
            writeSelectedIndex(
                selectedIndex,
                (readSelectedIndex(selectedIndex) + delta).coerceIn(-1, items.lastIndex),
            )
            writeSelectedKey(
                selectedKey,
                if (readSelectedIndex(selectedIndex) > -1) items[readSelectedIndex(selectedIndex)].key else null,
            )
        }
    }
}
