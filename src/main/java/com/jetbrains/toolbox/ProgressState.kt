/*
 * Immutable snapshot of one progress: title, kind, total step count, and whether it can be, or
 * was, canceled, failed or finished.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString

data class ProgressState(
    val title: LocalizableString,
    val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: LocalizableString? = null,
    val isFinished: Boolean = false
)
