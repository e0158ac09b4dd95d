/*
 * Gathers the 34 icon vectors defined as extension properties on Icon into one list, built on the
 * first read of AllIcons and kept in a file-level nullable field. Each name in the list is read
 * through Icon, so building the list also runs each icon's own cached builder. Later reads return
 * the same list instance.
 */
package jewel.icons

import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.icon.Account
import jewel.icons.icon.Bell
import jewel.icons.icon.Blog
import jewel.icons.icon.Checkmark
import jewel.icons.icon.Clear
import jewel.icons.icon.ContextHelp
import jewel.icons.icon.Copy
import jewel.icons.icon.Delete
import jewel.icons.icon.Directory
import jewel.icons.icon.Documentation
import jewel.icons.icon.Download
import jewel.icons.icon.Drag
import jewel.icons.icon.Error
import jewel.icons.icon.Expand
import jewel.icons.icon.ExternalLink
import jewel.icons.icon.Favorite
import jewel.icons.icon.FavoriteOutlined
import jewel.icons.icon.Feedback
import jewel.icons.icon.Gift
import jewel.icons.icon.Global
import jewel.icons.icon.Help
import jewel.icons.icon.Home
import jewel.icons.icon.Info
import jewel.icons.icon.IssueTracker
import jewel.icons.icon.Link
import jewel.icons.icon.Lock
import jewel.icons.icon.More
import jewel.icons.icon.Search
import jewel.icons.icon.Settings
import jewel.icons.icon.Slack
import jewel.icons.icon.Twitter
import jewel.icons.icon.Warning
import jewel.icons.icon.WhatsNew
import jewel.icons.icon.YouTube

/**
 * Holds the list after the first read of AllIcons, and is null until then.
 */
private var _allIcons: List<ImageVector>? = null

public val Icon.AllIcons: List<ImageVector>
    get() {
        // Returns the stored list once it exists, so the 34 icon lookups run only on the first
        // read.
        if (_allIcons != null) {
            return _allIcons!!
        }

        // The order here is the order of the list, and the order callers see.
        _allIcons =
            listOf(
                Account,
                Bell,
                Blog,
                Checkmark,
                Clear,
                ContextHelp,
                Copy,
                Delete,
                Directory,
                Documentation,
                Download,
                Drag,
                Error,
                Expand,
                ExternalLink,
                Favorite,
                FavoriteOutlined,
                Feedback,
                Gift,
                Global,
                Help,
                Home,
                Info,
                IssueTracker,
                Link,
                Lock,
                More,
                Search,
                Settings,
                Slack,
                Twitter,
                Warning,
                WhatsNew,
                YouTube,
            )

        // The assertion cannot fail here because the field was just assigned a non-null list.
        return _allIcons!!
    }
