/*
 * Turns a past timestamp into translated, pluralized "time ago" text, ties window shortcuts to a
 * composable's lifetime, and makes strings wrappable anywhere. The first two read the i18n and
 * window from composition locals, so they must run inside composable code.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n

import compose.Shortcut

import name.kropp.kotlinx.gettext.trn

@Composable
fun humanizedRelativeTime(timestamp: Long): String {
    val i18n = LocalI18n.current
    val now = System.currentTimeMillis()
    // Integer division truncates, so 119 elapsed seconds reads as one minute (119 / 60 = 1); a
    // future timestamp gives negative seconds and lands in the first branch.
    val seconds = (now - timestamp) / 1000

    return when {
        seconds < 60 -> i18n.tr("less than a minute")
        seconds < 60 * 60 -> {
            val minutes = seconds / 60
            i18n.trn("a minute ago", "{0,number,integer} minutes ago", minutes, minutes)
        }
        seconds < 60 * 60 * 24 -> {
            val hours = seconds / 3600
            i18n.trn("an hour ago", "{0,number,integer} hours ago", hours, hours)
        }
        seconds < 60 * 60 * 24 * 7 -> {
            val days = seconds / 86400
            i18n.trn("a day ago", "{0,number,integer} days ago", days, days)
        }
        seconds < 60 * 60 * 24 * 30 -> {
            val weeks = seconds / 604800
            i18n.trn("a week ago", "{0,number,integer} weeks ago", weeks, weeks)
        }
        seconds < 60 * 60 * 24 * 365 -> {
            // Months are fixed 30-day spans and years 365 days, so 40 days gives 3456000 / 2592000
            // = 1 month.
            val months = seconds / 2592000
            i18n.trn("a month ago", "{0,number,integer} months ago", months, months)
        }
        else -> {
            val years = seconds / 31536000
            i18n.trn("a year ago", "{0,number,integer} years ago", years, years)
        }
    }
}

// Shortcuts registered in the block are removed from the window when the effect is disposed.
@Composable
fun DisposableShortcutSubscription(input: Any, block: ShortcutSubscriptionScope.() -> Unit) {
    val window = LocalApplicationWindow.current
    // A new input value disposes the old effect, removing its shortcuts, before the block runs
    // again.
    DisposableEffect(input) {
        val shortcuts = mutableListOf<Shortcut>()

        // onDispose removes only the shortcuts left in this list.
        val scope = ShortcutSubscriptionScope(shortcuts, window)
        scope.block()

        onDispose {
            shortcuts.forEach {
                window.removeShortcut(it)
            }
        }
    }
}

// Appends a soft hyphen after every character so the text may wrap at any position.
fun String.breakable(): String {
    // "ab" becomes a, soft hyphen, b, soft hyphen, so the result is twice as long.
    return fold(StringBuilder()) { builder, c -> builder.append(c).append('\u00AD') }.toString()
}
