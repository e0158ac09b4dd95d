/*
 * A lambda that accepts a FusEnums.UIGenerator value and ignores it.
 */
package compose.components.form

import com.jetbrains.toolbox.fus.FusEnums

private val CollapsibleSectionNoOp = { _: FusEnums.UIGenerator -> }
