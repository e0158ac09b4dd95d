/*
 * Renders a tool's overview as a top-aligned, full-size column: a description, a delimiter, then
 * the tool's links. One overload reads a remote entry model and chooses between plain and HTML
 * text; the other shows a prepared view state as given.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.viewmodel.ToolOverviewViewState

import components.layout.ViewDelimiter

import compose.components.ToolLinks
import compose.jewel.SimpleHtmlView

@Composable
fun ToolOverview(
    tool: ApplicationManagerModelRemoteEntryModel,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val productOverview = tool.feedItem.productOverview
        val i18n = LocalI18n.current
        // When the product overview is absent or its HTML description is empty, the plain
        // translated description is shown instead.
        if (productOverview == null || productOverview.htmlDescription.isEmpty()) {
            Text(i18n.tr(tool.feedItem.description))
        } else {
            SimpleHtmlView(i18n.tr(productOverview.htmlDescription))
        }

        ViewDelimiter()
        // Links are built from the whole feed item here.
        ToolLinks(tool.feedItem)
    }
}

@Composable
fun ToolOverview(
    toolOverview: ToolOverviewViewState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This overload passes the HTML straight to the view without i18n.tr and has no plain-text
        // fallback.
        SimpleHtmlView(toolOverview.htmlDescription)

        ViewDelimiter()
        ToolLinks(toolOverview.links)
    }
}
