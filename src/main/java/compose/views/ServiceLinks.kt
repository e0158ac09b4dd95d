package compose.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolLink
import name.kropp.kotlinx.gettext.I18n

/**
 * Emits one ToolLink per additional link, with the name and link translated through i18n.
 */
@Composable
fun serviceLinks(
    serviceGenerator: ServiceGenerator<ServiceInstance>,
    i18n: I18n,
    statisticsManager: StatisticsManager
) {
    (serviceGenerator.info.value as Service).productOverview.additionalLinks.map { entry ->
        ToolLink(
            ProductOverviewAdditionalLink(
                type = entry.type,
                name = i18n.tr(entry.name),
                link = i18n.tr(entry.link)
            ),
            onNavigate = openWebsiteLogger(
                statisticsManager, serviceGenerator,
                entry
            )
        )
    }
}
