/*
 * Records a move between two screens together with its UI generator value.
 */
package navigation

import com.jetbrains.toolbox.fus.FusEnums

data class NavigationContext(val from: Screen, val to: Screen, val generator: FusEnums.UIGenerator)
