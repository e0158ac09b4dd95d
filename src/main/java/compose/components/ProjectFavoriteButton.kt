/*
 * Draws a small icon button whose Favorite or FavoriteOutlined icon reflects the project's
 * favorite flag, and forwards clicks to the supplied handler.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Favorite
import jewel.icons.icon.FavoriteOutlined

internal class ProjectFavoriteButton(
    private val localProject: LocalProject,
    private val hint: String,
    private val handleAddToFavoritesClick: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // The icon is chosen from localProject's favorite flag at composition, so it changes only
        // when recomposed with an updated project; hint doubles as the content description.
        IconButton(
            icon = if (localProject.favorite) {
                Icon.Favorite
            } else {
                Icon.FavoriteOutlined
            },
            buttonSize = 2.unit,
            iconSize = 3.unit,
            contentDescription = hint,
            onClick = handleAddToFavoritesClick,
        )
    }
}
