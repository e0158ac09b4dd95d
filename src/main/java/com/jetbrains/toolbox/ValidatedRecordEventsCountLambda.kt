/*
 * Turns a validated FUS record into its event count as text, so three events give "3".
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord

object ValidatedRecordEventsCountLambda : (ValidatedFusRecord) -> CharSequence {
    override fun invoke(it: ValidatedFusRecord): CharSequence = it.events.count().toString()
}
