/*
 * Turns a feed product link into a link view state for the given tool, keeping its type and
 * passing name and link through translation.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import name.kropp.kotlinx.gettext.I18n

fun ProductOverviewAdditionalLink.toToolLink(
    toolId: ApplicationType,
    i18n: I18n
): ToolLinkViewState = ToolLinkViewState(toolId, type, i18n.tr(name), i18n.tr(link))
