package compose.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolLink
import name.kropp.kotlinx.gettext.I18n

/**
 * Emits one ToolLink per additional link; a service without links emits none.
 */
@Composable
fun serviceLinks(
    serviceGenerator: ServiceGenerator<ServiceInstance>,
    i18n: I18n,
    statisticsManager: StatisticsManager
) {
    serviceGenerator.info.value.productOverview.additionalLinks.orEmpty().map { entry ->
        // ToolLink translates the name and link itself.
        ToolLink(
            entry,
            onClick = openWebsiteLogger(
                statisticsManager, serviceGenerator,
                entry
            )
        )
    }
}
