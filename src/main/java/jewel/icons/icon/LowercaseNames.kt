package jewel.icons.icon

import androidx.compose.ui.graphics.vector.ImageVector
import jewel.icons.Icon

// The same icons under the lower-case names that some screens use.
val Icon.expand: ImageVector get() = Expand
val Icon.externalLink: ImageVector get() = ExternalLink
val Icon.favorite: ImageVector get() = Favorite
val Icon.favoriteOutlined: ImageVector get() = FavoriteOutlined
val Icon.error: ImageVector get() = Error
val Icon.contextHelp: ImageVector get() = ContextHelp
val Icon.settings: ImageVector get() = Settings
val Icon.lock: ImageVector get() = Lock
val Icon.gift: ImageVector get() = Gift
val Icon.warning: ImageVector get() = Warning
