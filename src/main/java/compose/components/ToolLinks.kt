/*
 * Renders a vertical list of product links for a tool, each with a leading icon picked by link
 * type and its own click action. The feed-item overload prefers the product overview's additional
 * links and otherwise shows one homepage link. The view-state overload renders the given links as
 * they are. Both overloads append optional caller-supplied links after their own and wrap
 * everything in ToolLinksList. A separate link navigates to the other-versions screen instead of
 * opening a URL.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState
import compose.components.layout.VerticalZebra
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.Blog
import jewel.icons.icon.Documentation
import jewel.icons.icon.Download
import jewel.icons.icon.Feedback
import jewel.icons.icon.Home
import jewel.icons.icon.IssueTracker
import jewel.icons.icon.Link
import jewel.icons.icon.Slack
import jewel.icons.icon.Twitter
import jewel.icons.icon.WhatsNew
import jewel.icons.icon.YouTube
import navigation.LocalNavigator
import navigation.Screen

private val ICON_SIZE = getUnit(2)

private val LINK_PADDING = getUnit(1.5)

/**
 * Keys are matched exactly and case-sensitively against a link's type, so "Slack" or an unlisted
 * type such as "forum" misses and falls back to Icon.Link.
 */
private val iconsByLinkType = mapOf(
    "homepage" to Icon.Home,
    "documentation" to Icon.Documentation,
    "blog" to Icon.Blog,
    "slack" to Icon.Slack,
    "twitter" to Icon.Twitter,
    "youtube" to Icon.YouTube,
    "feedback" to Icon.Feedback,
    "issuetracker" to Icon.IssueTracker,
    "whatsnew" to Icon.WhatsNew,
    "other" to Icon.Link
)

@Composable
fun ToolLinks(
    feedItem: ApplicationManagerModelRemoteFeedItem,
    customLinks: @Composable (() -> Unit)? = null
) {
    val overview = feedItem.productOverview
    val statisticsManager = LocalStatisticsManager.current

    ToolLinksList(
        links = {
            if (overview != null && !overview.additionalLinks.isNullOrEmpty()) {
                overview.additionalLinks.orEmpty().forEach { additionalLink ->
                    ToolLink(additionalLink, onClick = AdditionalLinkOpenAction(statisticsManager, feedItem, additionalLink))
                }
            } else {
                // Without additional links only the homepage is shown
                val i18n = LocalI18n.current
                // The home URL goes through i18n.tr just like text, so a localized URL can be
                // substituted.
                HomepageLink(
                    feedItem.applicationType,
                    feedItem.name,
                    i18n.tr(feedItem.homeUrl),
                    onClick = FeedItemOpenAction(statisticsManager, feedItem)
                )
            }
            customLinks?.invoke()
        }
    )
}

@Composable
fun ToolLinks(
    links: List<ToolLinkViewState>,
    customLinks: @Composable (() -> Unit)? = null
) {
    val statisticsManager = LocalStatisticsManager.current
    ToolLinksList(
        links = {
            links.forEach { link -> ToolLink(link, onClick = ToolLinkOpenAction(statisticsManager, link)) }
            customLinks?.invoke()
        }
    )
}

@Composable
fun HomepageLink(
    toolId: ApplicationType,
    productName: String,
    url: String,
    onClick: () -> Unit = {}
) {
    val i18n = LocalI18n.current
    // The type is fixed to "homepage" so the lookup picks the home icon.
    ToolLink(
        ToolLinkViewState(
            toolId,
            "homepage",
            i18n.tr("{{appName}} homepage", "appName" to productName),
            url,
        ),
        onClick = onClick
    )
}

@Composable
fun OtherVersionsLink(applicationType: ApplicationType, toolName: String, enabled: Boolean = true, screen: Screen = Screen.ToolVersions(applicationType, toolName)) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    Link(
        text = i18n.tr("Install other versions"),
        onClick = { navigator.navigate(screen) },
        enabled = enabled,
        leadingIcon = Icon.Download,
        leadingIconSize = ICON_SIZE,
    )
}

@Composable
fun ToolLink(link: ToolLinkViewState, external: Boolean = true, onClick: () -> Unit = {}) {
    Link(
        text = link.text,
        url = link.url,
        onClick = onClick,
        leadingIcon = iconsByLinkType[link.type] ?: Icon.Link,
        leadingIconSize = ICON_SIZE,
        external = external,
    )
}

@Composable
fun ToolLink(
    productLink: ProductOverviewAdditionalLink,
    external: Boolean = true,
    onClick: () -> Unit = {}
) {
    val i18n = LocalI18n.current
    // Unlike the view-state overload, both the name and the URL are translated before display, so
    // feed text can carry translation keys.
    Link(
        text = i18n.tr(productLink.name),
        url = i18n.tr(productLink.link),
        onClick = onClick,
        leadingIcon = iconsByLinkType[productLink.type] ?: Icon.Link,
        leadingIconSize = ICON_SIZE,
        external = external,
    )
}

@Composable
fun ToolLinksList(
    modifier: Modifier = Modifier,
    links: @Composable (() -> Unit)
) {
    // Every link, including the custom ones, shares one container with LINK_PADDING, so spacing
    // stays the same whichever overload built the list.
    VerticalZebra(LINK_PADDING, modifier) {
        links()
    }
}
